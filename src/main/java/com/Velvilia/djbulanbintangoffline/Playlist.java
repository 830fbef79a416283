package com.Velvilia.djbulanbintangoffline;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and four parallel track lists (file, title, description and type of each
 * track). PlaylistLoader reads and writes it as a private app file; PlaylistExpander builds it from
 * track arrays.
 */
public class Playlist implements Serializable {
    /**
     * The value is kept fixed so saved playlist files still deserialize. If it changes, every
     * saved playlist fails to load.
     */
    private static final long serialVersionUID = 1L;

    String id;
    String title;
    String description;
    String category;
    String author;
    String imageUri;
    /**
     * The four lists are parallel: index i of each describes the same track, so they must always
     * change together.
     */
    List<String> files = new ArrayList<>();
    List<String> titles = new ArrayList<>();
    List<String> descriptions = new ArrayList<>();
    List<String> trackTypes = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * A step run on a PlaylistManager's worker thread; a cancel from the main thread sets its state,
     * and the step then keeps it.
     */
    abstract static class Step {
        /**
         * The field is volatile so the worker's loop sees a cancel set on the main thread.
         */
        volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        final boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        final boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        final boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        final void finish() {
            // Only RUNNING becomes DONE, so a CANCELLED or ERROR state set meanwhile is kept.
            if (state == PlaylistLoader.State.RUNNING) {
                state = PlaylistLoader.State.DONE;
            }
        }
    }

    public static class PlaylistLoader extends Step {
        enum State {
            PENDING, RUNNING, DONE, ERROR, CANCELLED
        }

        /** When the loaded file was last changed. */
        long lastModified;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        void load(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
                // This is read only after the open succeeded. A missing file has already thrown
                // FileNotFoundException, which the IOException catch marks as ERROR.
                lastModified = context.getFileStreamPath(fileName).lastModified();
                playlist = (Playlist) in.readObject();
            } catch (ClassNotFoundException | ClassCastException e) {
                state = State.ERROR;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            }
            // This is reached only on success. A cancel that came during the read leaves the state
            // CANCELLED.
            finish();
        }

        /**
         * The result is null until a load succeeds, unless a playlist was given to the
         * constructor.
         */
        Playlist createPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
                out.writeObject(playlist);
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            }
            finish();
        }

        boolean hasError() {
            return state == State.ERROR;
        }
    }

    public static class PlaylistExpander extends Step {
        String description;
        String category;
        String author;
        String imageUri;
        /** Empty unless set; set to a loaded playlist's lists, they grow in place. */
        List<String> files = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        List<String> trackTypes = new ArrayList<>();
        private final String id;
        private final String title;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Appends the tracks in order; a cancel stops it between two tracks. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.State.RUNNING;
            // isRunning is checked before each track, so a cancel never leaves the four lists at
            // different lengths. The other three arrays must be at least as long as files, or
            // indexing them throws.
            for (int i = 0; i < files.length && isRunning(); i++) {
                this.files.add(files[i]);
                this.titles.add(titles[i]);
                this.descriptions.add(descriptions[i]);
                this.trackTypes.add(trackTypes[i]);
            }
            // The state stays CANCELLED when the loop stopped early.
            finish();
            return this;
        }

        void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.imageUri = imageUri;
            // The lists are shared, not copied, so a later addTracks call also changes a playlist
            // that is already built.
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            return playlist;
        }
    }
}
