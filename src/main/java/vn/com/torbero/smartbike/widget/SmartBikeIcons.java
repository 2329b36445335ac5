package vn.com.torbero.smartbike.widget;

import com.joanzapata.iconify.Icon;

// SKELETON: compile stand-in, to be replaced by its issue
public enum SmartBikeIcons implements Icon {
    icon_add('+'), icon_edit('e'), icon_save('s');

    private final char character;

    SmartBikeIcons(char character) {
        this.character = character;
    }

    @Override
    public String key() {
        return name().replace('_', '-');
    }

    @Override
    public char character() {
        return character;
    }
}
