/*
 * Defines the single-letter codes used as the "ty" value of messages and as handler registry keys,
 * and maps a code back to its constant.
 */
package galnofen.android.core.messages;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public enum MessageType {
    Credits {

        @Override
        public String toString() {
            return "c";
        }
    },
    Text {

        @Override
        public String toString() {
            return "t";
        }
    },
    Untyped {

        @Override
        public String toString() {
            return "u";
        }
    };

    /**
     * Matching is exact and case-sensitive: "c" gives Credits, "t" gives Text, and any other
     * string, "u" included, gives Untyped; a null argument throws NullPointerException.
     */
    public static MessageType getType(String type) {
        if (type.equals(Credits.toString())) {
            return Credits;
        }

        if (type.equals(Text.toString())) {
            return Text;
        }

        return Untyped;
    }

    @Override
    public abstract String toString();

}
