/*
 * Orders bikes alphabetically by name, ignoring case and leading or trailing spaces, so " alpha"
 * and "Alpha" compare equal.
 */
package vn.com.torbero.smartbike.comparator;

import java.util.Comparator;

import vn.com.torbero.smartbike.model.Bike;

public class BikeComparator implements Comparator<Bike> {
    @Override
    public int compare(Bike lhs, Bike rhs) {
        return lhs.getName().trim().compareToIgnoreCase(rhs.getName().trim());
    }
}
