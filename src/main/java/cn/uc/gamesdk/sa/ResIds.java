/*
 * Groups integer resource IDs into nested classes; the fields are non-final statics, so any code
 * can reassign them, and Fourth holds none.
 */
package cn.uc.gamesdk.sa;

public final class ResIds {

    public static final class First {
        public static int alpha = 0x7f040000;
        public static int beta = 0x7f040001;
    }

    public static final class Fourth {

    }

    public static final class Second {
        public static int gamma = 0x7f030000;
    }

    public static final class Third {
        public static int delta = 0x7f04006a;
    }
}
