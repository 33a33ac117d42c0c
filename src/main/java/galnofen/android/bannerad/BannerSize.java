/*
 * Lists the supported banner sizes. Each constant's toString gives its width-by-height text, so
 * Size320x50 prints "320x50" while name() stays "Size320x50". BannerAdEvent uses that text to
 * build a Dimension.
 */
package galnofen.android.bannerad;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public enum BannerSize {
    Size160x600 {
        @Override
        public String toString() {
            return "160x600";
        }
    },
    Size300x250 {
        @Override
        public String toString() {
            return "300x250";
        }
    },
    Size320x50 {
        @Override
        public String toString() {
            return "320x50";
        }
    },
    Size640x100 {
        @Override
        public String toString() {
            return "640x100";
        }
    },
    Size728x90 {
        @Override
        public String toString() {
            return "728x90";
        }
    },
    Size768x90 {
        @Override
        public String toString() {
            return "768x90";
        }
    }
}
