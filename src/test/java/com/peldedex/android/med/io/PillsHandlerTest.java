package com.peldedex.android.med.io;

import com.peldedex.android.med.io.model.Pill;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PillsHandlerTest {

    @Test
    public void eachPillElementGivesAPillOfItsChildElements() throws Exception {
        String xml = "<?xml version=\"1.0\"?><Pills><pill><SPL_ID>1</SPL_ID><RXSTRING>Aspirin 81 MG</RXSTRING>"
                + "<SPLCOLOR>C48324</SPLCOLOR><image_id>a1</image_id></pill>"
                + "<pill><SPL_ID>2</SPL_ID><INGREDIENTS>ASPIRIN</INGREDIENTS></pill></Pills>";

        List<Pill> pills = new PillsHandler(RuntimeEnvironment.getApplication()).parse(xml, "Pills", "pill");

        assertEquals(2, pills.size());
        assertEquals("1 Aspirin 81 MG a1", pills.get(0).SPL_ID + " " + pills.get(0).RXSTRING + " " + pills.get(0).image_id);
        assertEquals("2 ASPIRIN", pills.get(1).SPL_ID + " " + pills.get(1).INGREDIENTS);
        assertNull(pills.get(1).RXSTRING);
    }
}
