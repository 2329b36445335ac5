/*
 * Orders road maps by ascending Unix time so the earliest sorts first, returning exactly 1, 0 or
 * -1 from direct comparisons rather than subtraction.
 */
package vn.com.torbero.smartbike.comparator;

import java.util.Comparator;

import vn.com.torbero.smartbike.model.RoadMap;

/*
Sắp xếp các phần tử tăng dần
 */
public class RoadMapComparator implements Comparator<RoadMap> {
    @Override
    public int compare(RoadMap o1, RoadMap o2) {
        // Tăng dần
        if (o1.getUnixtime() > o2.getUnixtime()) {
            return 1;
        } else if (o1.getUnixtime() == o2.getUnixtime()) {
            return 0;
        } else {
            return -1;
        }

    }
}
