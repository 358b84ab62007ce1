/*
 * Holds integer resource ids as constants, grouped by resource type in nested holder classes.
 * Private constructors keep all of them from being instantiated.
 */
package com.bradarel.pos;

public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class drawable {
        public static final int launch_background = 0x7f07007a;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0c0000;

        private mipmap() {
        }
    }

    public static final class style {
        public static final int LaunchTheme = 0x7f0e00a2;
        public static final int NormalTheme = 0x7f0e00a3;

        private style() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 0x7f100002;

        private xml() {
        }
    }
}
