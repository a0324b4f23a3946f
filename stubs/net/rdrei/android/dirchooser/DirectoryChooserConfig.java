// Small replacement for the directory chooser library's configuration (the served library needs a
// package that is not served, and names its members otherwise).
package net.rdrei.android.dirchooser;

import java.io.Serializable;

public class DirectoryChooserConfig implements Serializable {
    final String newDirectoryName;
    final boolean allowReadOnlyDirectory;
    final String initialDirectory;
    final boolean allowNewDirectoryNameModification;

    DirectoryChooserConfig(Builder builder) {
        newDirectoryName = builder.newDirectoryName;
        allowReadOnlyDirectory = builder.allowReadOnlyDirectory;
        initialDirectory = builder.initialDirectory;
        allowNewDirectoryNameModification = builder.allowNewDirectoryNameModification;
    }

    public static Builder c() {
        return new Builder();
    }

    public static class Builder {
        String newDirectoryName = "";
        boolean allowReadOnlyDirectory;
        String initialDirectory = "";
        boolean allowNewDirectoryNameModification;

        /** The name offered for a new folder. */
        public Builder e(String name) {
            newDirectoryName = name;
            return this;
        }

        /** Whether a read-only folder may be picked. */
        public Builder b(boolean allow) {
            allowReadOnlyDirectory = allow;
            return this;
        }

        /** The folder shown first. */
        public Builder d(String path) {
            initialDirectory = path;
            return this;
        }

        /** Whether the user may edit the new folder's name. */
        public Builder a(boolean allow) {
            allowNewDirectoryNameModification = allow;
            return this;
        }

        public DirectoryChooserConfig c() {
            return new DirectoryChooserConfig(this);
        }
    }
}
