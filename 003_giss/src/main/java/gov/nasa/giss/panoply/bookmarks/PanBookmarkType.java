package gov.nasa.giss.panoply.bookmarks;

/**
 * The kinds of place a bookmark leads to. The key is the word the bookmark files use for the
 * kind, the same one the {@link PanBookmark} String constructor reads.
 */
public enum PanBookmarkType {
    LOCAL_DATASET("local"),
    REMOTE_DATASET("remote"),
    CATALOG("catalog");

    private final String key_;

    private PanBookmarkType(String key)
    {
        key_ = key;
    }

    /**
     * Returns the word for this kind in the bookmark files: "local", "remote" or "catalog".
     */
    public String getKey()
    {
        return key_;
    }
}
