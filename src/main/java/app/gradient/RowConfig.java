package app.gradient;

import android.util.SparseArray;

// The audio state the panel shows and the callbacks that deliver it.
public interface RowConfig {

    final class RowState {
        public final SparseArray<LabelInfo> states = new SparseArray<>();
        public int ringerMode;
        // 0 off, 1 priority only, 2 total silence, 3 alarms only
        public int zenMode;
        public boolean disallowRinger;
        public boolean disallowAlarms;
        public boolean disallowMedia;
        public boolean disallowSystem;
        /**
         * -1 until a stream is set as active.
         */
        public int activeStream = -1;
    }

    final class LabelInfo {
        // Name of a remote session; null for local streams
        public String remoteLabel;
        // -1 means the row shows remoteLabel
        public int nameRes = -1;
        public boolean dynamic;
        public int level;
        public int levelMin;
        public int levelMax;
        public boolean muted;
        public boolean muteSupported;
        public boolean routedToBluetooth;

        @Override
        public String toString() {
            // Remote rows print their label and local rows the resource id number, e.g.
            // "LabelInfo{Speaker level=5 [0..15] muted}".
            return "LabelInfo{" + (remoteLabel != null ? remoteLabel : String.valueOf(nameRes))
                    + " level=" + level + " [" + levelMin + ".." + levelMax + "]"
                    + (muted ? " muted" : "") + (routedToBluetooth ? " bt" : "") + "}";
        }
    }

    interface VolumeStateListener {
        /**
         * Receives the whole state each time, not a change.
         */
        void onStateChanged(RowState state);

        void onDismissRequested();

        void onCaptionsComponentStateChanged(boolean available);

        void onShowRequested();

        void onConfigurationChanged();
    }
}
