package app.backup;

/**
 * Receives the restore status
 */

public interface RestoreListener {
    public void onRestoreFinished(int status,int executedCount,int totalCount);
}
