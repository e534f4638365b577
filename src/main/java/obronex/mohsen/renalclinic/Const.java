/*
 * Groups integer codes for content kinds (image, video, voice, file) and the string keys that go
 * with them, held as static finals in nested classes.
 */
package obronex.mohsen.renalclinic;

/**
 * Constant values
 */

public class Const
{
    public class ContentType
    {
        public static final int IMAGE = 1;
        public static final int VIDEO = 2;
        public static final int VOICE = 3;
        public static final int FILE = 4;
    }

    public class ExtraKeys
    {
        public static final String CONTENT = "Content";
        public static final String CONTENT_TYPE = "ContentType";
    }
}
