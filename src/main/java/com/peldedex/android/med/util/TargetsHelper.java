/*
 * Loads spending targets from the local content provider as Target objects, either all of them or
 * only those whose period contains a given time, newest start first.
 */
package com.peldedex.android.med.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.peldedex.android.med.io.model.Target;
import com.peldedex.android.med.provider.WalletContract.Targets;

import java.util.ArrayList;
import java.util.List;

import static com.peldedex.android.med.util.LogUtils.makeLogTag;

public final class TargetsHelper {
    private static final String TAG = makeLogTag(TargetsHelper.class);

    private final Context mContext;

    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;


    public TargetsHelper(Context context) {
        mContext = context;

        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * The -1 sentinel disables the time filter.
     */
    public List<Target> getTargets() {
        return getTargets(-1);
    }

    /**
     * With a time given, keeps targets where target_start <= current <= target_end, both ends
     * inclusive; e.g. current 500 matches a target running 400 to 500. Only -1 means no filter, so
     * 0 or other negatives still filter.
     */
    public List<Target> getTargets(long current) {
        List<Target> result = new ArrayList<>();

        Uri uri = Targets.buildTargetUri(mContext);
        String selection = current == -1 ? null : "target_start" + "<=" + current + " AND " + "target_end" + ">=" + current;
        Cursor targets_cursor = mContext.getContentResolver().query(uri, TargetsQuery.PROJECTION, selection, null, "target_start" + " DESC");
        while (targets_cursor.moveToNext()){
            Target target = new Target();
            target.id = targets_cursor.getString(1);
            target.startTime = targets_cursor.getLong(2);
            target.endTime = targets_cursor.getLong(3);
            // amount is read from index 5 and tags from index 4, following the projection order.
            target.amount = targets_cursor.getDouble(5);
            target.tagsString = targets_cursor.getString(4);

            result.add(target);
        }
        targets_cursor.close();

        return result;
    }

    public interface TargetsQuery {
        String[] PROJECTION = {
                BaseColumns._ID,                //0
                "target_id",                    //1
                "target_start",                 //2
                "target_end",                   //3
                "target_tags",                  //4
                "target_amount",                //5
        };
    }
}
