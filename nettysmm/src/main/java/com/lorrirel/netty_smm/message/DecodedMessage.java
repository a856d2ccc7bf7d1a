package com.lorrirel.netty_smm.message;

import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * A received message: the JSON message and its parts, each held in memory or in a temp file.
 */
public class DecodedMessage {
    private final JsonObject mMessage;
    private final List<Part> mParts;

    public DecodedMessage(JsonObject message, List<Part> parts) {
        mMessage = message;
        mParts = parts;
    }

    public JsonObject getMessage() {
        return mMessage;
    }

    public List<Part> getParts() {
        return mParts;
    }

    /**
     * A received part. One kept in a temp file stays there until its receiver deletes it.
     */
    public static class Part {
        private final byte[] mBytes;
        private final File mFile;

        private Part(byte[] bytes, File file) {
            mBytes = bytes;
            mFile = file;
        }

        public static Part inMemory(byte[] bytes) {
            return new Part(bytes, null);
        }

        public static Part inFile(File file) {
            return new Part(null, file);
        }

        /**
         * @return the temp file that holds the part, or null for a part in memory
         */
        public File getFile() {
            return mFile;
        }

        /**
         * @return the part's bytes, read from its file when it has one
         */
        public byte[] getBytes() throws IOException {
            return (mFile != null) ? Files.readAllBytes(mFile.toPath()) : mBytes;
        }
    }
}
