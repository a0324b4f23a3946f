// Small replacement for the directory chooser library's configuration (the served library needs a
// package that is not served).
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

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * In this stub the new folder's name defaults to an empty string, while the library's
         * builder requires this name and throws from build() when it was never set.
         */
        String newDirectoryName = "";
        boolean allowReadOnlyDirectory;
        String initialDirectory = "";
        boolean allowNewDirectoryNameModification;

        /** The name offered for a new folder. */
        public Builder newDirectoryName(String name) {
            newDirectoryName = name;
            return this;
        }

        /** Whether a read-only folder may be picked. */
        public Builder allowReadOnlyDirectory(boolean allow) {
            allowReadOnlyDirectory = allow;
            return this;
        }

        /** The folder shown first. */
        public Builder initialDirectory(String path) {
            initialDirectory = path;
            return this;
        }

        /** Whether the user may edit the new folder's name. */
        public Builder allowNewDirectoryNameModification(boolean allow) {
            allowNewDirectoryNameModification = allow;
            return this;
        }

        public DirectoryChooserConfig build() {
            return new DirectoryChooserConfig(this);
        }
    }
}
