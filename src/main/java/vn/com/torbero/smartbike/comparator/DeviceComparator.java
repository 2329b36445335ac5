/*
 * Orders road maps by name, ignoring case, and puts maps with a null name after all named ones;
 * two null names compare as equal.
 */
package vn.com.torbero.smartbike.comparator;

import java.util.Comparator;

import vn.com.torbero.smartbike.model.RoadMap;

public class DeviceComparator implements Comparator<RoadMap> {
    @Override
    public int compare(RoadMap map1, RoadMap map2) {
        if (map1.getName() != null) {
            if (map2.getName() != null) {
                return map1.getName().compareToIgnoreCase(map2.getName());
            }
            return -1;
        }
        return map2.getName() == null ? 0 : 1;
    }
}
