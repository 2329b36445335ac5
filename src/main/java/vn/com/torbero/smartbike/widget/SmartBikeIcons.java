package vn.com.torbero.smartbike.widget;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

/**
 * The app's Iconify icons: glyphs of the icon font (assets/fonts/smartbike_icons.ttf, the font of
 * FontView). Module is registered with Iconify when the app starts.
 */
public enum SmartBikeIcons implements Icon {
    icon_add('\u271A'), icon_edit('\u270E'), icon_save('\u2714');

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

    public static class Module implements IconFontDescriptor {
        @Override
        public String ttfFileName() {
            return "fonts/smartbike_icons.ttf";
        }

        @Override
        public Icon[] characters() {
            return SmartBikeIcons.values();
        }
    }
}
