/*
 * Static string helpers: literal splitting and joining, array and list concatenation with optional
 * de-duplication, repeated substring replacement, loose URL detection, number, name and phone
 * formatting, and reading a raw resource into a string. Each method works only from its arguments
 * and keeps nothing between calls.
 */
package com.peldedex.android.med.util;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class StringsUtil 
{
	private static Hashtable m_strings = new Hashtable();

	/**
	 * Splits on a literal separator (not a regex) and keeps empty pieces: "a,,b" with "," gives
	 * {"a","","b"}. A trailing separator gives a trailing "", and a string without the separator
	 * gives a one-element array.
	 */
	public static String[] split(String original, String separator) 
	{
	    Vector nodes = new Vector();
	    
	    int index = original.indexOf(separator);
	    
	    while(index >= 0) 
	    {
	        nodes.addElement( original.substring(0, index) );
	        original = original.substring(index + separator.length());
	        index = original.indexOf(separator);
	    }
	    
	    nodes.addElement( original );
	    
	    // Create splitted string array        
	    
	    String[] result = new String[  nodes.size() ];
	    
	    if( nodes.size() > 0 ) 
	    {        
	        for(int loop = 0; loop < nodes.size(); loop++) 
	        {
	            result[loop] = (String)nodes.elementAt( loop );
	        }    
	    }
	    
	    return result;
	}
	
	public static String makeString(String[] array)
	{
		return makeString(array, ",");
	}
	
	/**
	 * Joins the items with the separator between them; a null or empty array gives "". {"a","b"}
	 * with "," gives "a,b", and null elements are appended as "null".
	 */
	public static String makeString(String[] array,String separator)
	{
		if(array == null || array.length == 0)
		{
			return "";
		}
		
		StringBuilder sb = new StringBuilder();

        sb.append(array[0]);

        for (int i = 1; i < array.length; i++) {
            sb.append(separator);
            sb.append(array[i]);
        }

        return sb.toString();
	}
	
	/**
	 * Returns the non-null array when exactly one side is null, null when both are, and otherwise
	 * a new array with first's items followed by second's. With makeDistinct, duplicates are
	 * removed through a HashSet, so {"a","b"} plus {"b","c"} gives three items in no set order.
	 * The one-null shortcuts skip de-duplication.
	 */
	public static String[] concat(String[] first, String[] second, boolean makeDistinct)
	{
		
		if(second == null && first != null)
		{
			return first;
		}
		
		if(first == null && second != null )
		{
			return second;
		}
		
		if(first == null)
			return null;
		
		int l1 = first.length;
		int l2 = second.length;
		
		String[] result = new String[l1 + l2];
		
		System.arraycopy(first, 0, result, 0, l1);
		System.arraycopy(second, 0, result, l1, l2);
		
		if(makeDistinct)
		{
			Set s = new HashSet( Arrays.asList(result) );
		    result = (String[]) s.toArray( new String[s.size()] );
		}
		
		return result;
	}
	
	/**
	 * Builds a new ArrayList, so neither input list changes.
	 */
	public static List<String> concat(List<String> first, List<String> second)
	{
		List<String> array = new ArrayList<>(first);
		array.addAll(second);
		return array;
	}
	
	public static String[] toArray(List<String> list)
	{
		return list.toArray(new String[list.size()]);
	}
	
	public static List<String> toList(String[] array)
	{
		return toList(array, false);
	}
	
	/**
	 * Without makeDistinct, the result is a fixed-size view over the array: writes go through to
	 * the array, and add or remove throw. With makeDistinct, it is a new ArrayList that keeps the
	 * first occurrence of each item, in order.
	 */
	public static List<String> toList(String[] array, boolean makeDistinct)
	{
		return makeDistinct ? new ArrayList<>(new LinkedHashSet<>(Arrays.asList(array))) : Arrays.asList(array);
	}
	
	/**
	 * Replaces every occurrence and resumes the search after the inserted text, so a replacement
	 * containing strFrom is not replaced again: "a" to "aa" in "aXa" gives "aaXaa". A null strTo
	 * deletes the matches.
	 */
	public static String replace( String strText, String strFrom, String strTo )
	{
		if( strText == null )
		{
			return strText;
		}
				
		if( strFrom == null )
		{
			return strText;
		}
		
		if( strTo == null )
		{
			strTo = "";
		}
	 
		int intIndexOfMatch = strText.indexOf( strFrom );
	 
		while( intIndexOfMatch != -1 )
		{
			strText = strText.substring( 0, intIndexOfMatch ) + strTo + strText.substring( intIndexOfMatch + strFrom.length() );
			intIndexOfMatch = strText.indexOf( strFrom, intIndexOfMatch + strTo.length() );
		}
	 
		return strText;
	}
	
	/**
	 * Test if given string looks like a url.
	 * 
	 * @param string
	 *            Given string.
	 * @return True if is valid url, otherwise False.
	 */
	public static boolean isURL(String string) {
		if (null == string)
			return false;
		else
			return string.startsWith("http://") || string.startsWith("https://") 
					|| string.startsWith("www.") || string.endsWith(".com")
					|| string.endsWith(".org") || string.endsWith(".net");
	}
	
	/**
	 * Whole non-zero values print without decimals, and all others with two, both with grouping:
	 * 1234.0 gives "1,234", 1234.5 gives "1,234.50" and 0 gives "0.00". Separators follow the
	 * default locale.
	 */
	public static String formatDouble(double value) {
		if( value != 0 && value == ((long)value) ) {
			return String.format("%,d", (long) value);
		}
		else {
			return String.format("%,.2f", value);
		}
	}
	
	/**
	 * Truncates toward zero before grouping: 1234.9 gives "1,234".
	 */
	public static String formatText(double value) {
		return String.format("%,d", (long) value);
	}
	
	/**
	 * Same truncation with no grouping: 1234.9 gives "1234".
	 */
	public static String formatTextPlain(double value) {
		return String.format("%d", (long) value);
	}
	
	/**
	 * Trims both parts and joins the non-empty ones with one space; null or blank parts on both
	 * sides give "".
	 */
	public static String formatName(String firstName, String lastName) {
		if (firstName != null)
			firstName = firstName.trim();
		
		if (lastName != null)
			lastName = lastName.trim();
		
		StringBuilder name = new StringBuilder( 
				((firstName != null) ? firstName.length() : 0) + 
				((lastName != null) ? lastName.length() : 0) + 1 );
		
		if (firstName != null  && firstName.length() > 0) {
			name.append(firstName);
			
			if (lastName != null && lastName.length() > 0) {
				name.append(" ").append(lastName);
			}
		} 
		else if (lastName != null && lastName.length() > 0) {
			name.append(lastName);
		}
		
		return name.toString();
	}
	
	/**
	 * Prefixes the phone number with the "+1" country code in brackets.
	 */
	public static String formatPhone(String phoneNumber) {
		return formatPhone(phoneNumber, true);
	}
	
	public static String formatPhone(String phoneNumber, boolean brackets) {
		return formatPhone("+1", phoneNumber, brackets);
	}
	
	/**
	 * With brackets, "+1" and "5551234" give "(+1) 5551234"; without brackets they give
	 * "+15551234". The number itself is not checked.
	 */
	public static String formatPhone(String countryCode, String phoneNumber, boolean brackets) {
		StringBuilder buffer = new StringBuilder();

		if(brackets) {
			buffer.append("(").append(countryCode).append(") ");
		}
		else {
			buffer.append(countryCode);
		}
		buffer.append(phoneNumber);

		return buffer.toString();
	}

    /**
     * Reads a raw resource into a string with the platform default charset, sizing the buffer from
     * available(). On any exception, the exception's message, which may be null, is returned in
     * place of the content. The stream is closed whenever it was opened.
     */
    public static String getString(Context context, int resId)
    {
        String result;
        InputStream rawResource = null;

        try
        {
            rawResource = context.getResources().openRawResource(resId);

            byte[] buffer = new byte[rawResource.available()];

            rawResource.read(buffer);

            result = new String(buffer);
        }
        catch(Exception e)
        {
            result = e.getMessage();
        }
        finally
        {
            if(rawResource != null)
            {
                try
                {
                    rawResource.close();
                }
                catch(Exception ignored)
                {
                }
            }
        }

        return result;
    }
}
