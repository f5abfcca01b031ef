// Stand-in for the VLC renderer's dialogs (see LibVLC.java): only the error dialog is raised.
package org.videolan.libvlc;

public class Dialog {
    public interface Callbacks {
        void onDisplay(ErrorMessage dialog);

        void onDisplay(LoginDialog dialog);

        void onDisplay(QuestionDialog dialog);

        void onDisplay(ProgressDialog dialog);

        void onCanceled(Dialog dialog);

        void onProgressUpdate(ProgressDialog dialog);
    }

    private final String title, text;

    Dialog(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public static void setCallbacks(LibVLC libVLC, Callbacks callbacks) {
        libVLC.dialogCallbacks = callbacks;
    }

    public String getTitle() { return title; }

    public String getText() { return text; }

    /**
     * Does nothing here; in libVLC, dismiss closes the dialog on the native side.
     */
    public void dismiss() {
    }

    public static class ErrorMessage extends Dialog {
        ErrorMessage(String title, String text) { super(title, text); }
    }

    public static class LoginDialog extends Dialog {
        LoginDialog(String title, String text) { super(title, text); }

        public String getDefaultUsername() { return null; }
    }

    public static class QuestionDialog extends Dialog {
        QuestionDialog(String title, String text) { super(title, text); }

        /**
         * Fixed null here; libVLC gives the dialog's button texts.
         */
        public String getAction1Text() { return null; }

        public String getAction2Text() { return null; }

        public String getCancelText() { return null; }
    }

    public static class ProgressDialog extends Dialog {
        ProgressDialog(String title, String text) { super(title, text); }

        public boolean isIndeterminate() { return true; }

        public float getPosition() { return 0f; }

        public String getCancelText() { return null; }
    }
}
