/*
 * Formats a location as one or two address lines. Street, city and state join with ", " on the
 * first line, and country and postal code join with ", " on the second. A newline separates the
 * lines only when both have content. The field flag records whether the current line already has
 * text, so that no separator starts a line.
 */
package com.torrotia.ui.messages;

import com.torrotia.bbmds.Location;

public class LocationUtil {

    public static String parseAddress(final Location loc) {
        final StringBuffer result = new StringBuffer();
        {
            boolean field = false;
            if (!loc.street.isEmpty()){
                field = true;
                result.append(loc.street);
            }
            if (!loc.city.isEmpty()){
                if(field){
                    result.append(", ");
                } else {
                    field = true;
                }
                result.append(loc.city);
            }
            if (!loc.state.isEmpty()){
                if(field){
                    result.append(", ");
                } else {
                    field = true;
                }
                result.append(loc.state);
            }
            // For example, street "1 Main" with postal code "12345" gives "1 Main\n12345", while a
            // city of "Oslo" alone gives just "Oslo".
            if(field && (!loc.country.isEmpty() || !loc.postalCode.isEmpty())){
                result.append("\n");
                field = false;
            }

            if (!loc.country.isEmpty()) {
                result.append(loc.country);
                field = true;
            }
            if (!loc.postalCode.isEmpty()) {
                if(field){
                    result.append(", ");
                }
                result.append(loc.postalCode);
            }
        }
        return result.toString();
    }

}
