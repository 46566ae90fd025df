/*
 * Binds a list of recitation rows and decides what a tap does. If the row's file is already on
 * disk, playback starts; if not, a dialog offers to download it or play it online. Both choices
 * first send a GET to the primary server on a background task and fall back to the secondary
 * server on any answer but 200. The chosen base then feeds playback or a download into a temporary
 * file that is renamed when complete. The adapter-wide fields position and server carry the tapped
 * row and the chosen server from the click, through the probe task, to the download and
 * startPlayback.
 */
package com.prirovio.murattal;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.prirovio.murattal.util.ProgressFormat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

class RowAdapter extends ArrayAdapter<RowItem> {

    /**
     * Used as a Context and, in every onPostExecute, cast to PlayerActivity, so the adapter has to
     * be built with that activity.
     */
    private Context context;
    private SharedPreferences myPreferences;
    /**
     * Latest download started, held so the progress dialog's cancel listener can call cancel on
     * it.
     */
    private DownloadAsyncTask downloadTask;
    /**
     * Row chosen by the last click, not the row being bound, since getView's parameter of the same
     * name shadows it. Tasks and startPlayback read it later, so a new click before they finish
     * changes the file they use.
     */
    private int position;
    /**
     * Base URL picked by the last probe and empty until one finishes. startPlayback stores it and
     * DownloadAsyncTask builds its URL from it.
     */
    private String server = "";

    /**
     * Applied as both connect and read timeout, so a probe can wait up to 18 s to connect and 18 s
     * more for the reply before falling back.
     */
    private final int TIMEOUT = 18000; // ms

    /**
     * Kept in the row's tag so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        TextView txtTitle;
        TextView txtSurah;
        TextView txtDuration;
        ImageButton imgViewAksi;
        RelativeLayout BtnKlikPlayOrDownload;
    }

    RowAdapter(Context context, int resourceId, List<RowItem> items) {
        super(context, resourceId, items);
        this.context = context;
        myPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * Both active buttons act on the row in position, which the click handler set just before
     * showing the dialog.
     */
    private void showDownloadDialog() {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this.context, R.style.AppCompatAlertDialogStyle);
        downloadDialog.setTitle(this.context.getString(R.string.confirm_download));
        downloadDialog.setIcon(R.drawable.ic_download);
        downloadDialog.setMessage(this.context.getString(R.string.confirm_download_desc));
        downloadDialog.setPositiveButton(this.context.getString(R.string.button_download), (dialog, which) -> onDownloadConfirmed(dialog, which));
        downloadDialog.setNegativeButton(this.context.getString(R.string.button_play_online), (dialog, which) -> onPlayOnlineClicked(dialog, which));
        downloadDialog.setNeutralButton(this.context.getString(R.string.button_close), (dialog, which) -> dialog.cancel());
        downloadDialog.create().show();
    }

    /**
     * Without a network only a toast is shown. The probe URL is server one joined directly with
     * the remote file name, and the probe task starts the download itself when it finishes.
     */
    private void startDownload() {
        if (App.isNetworkAvailable(context)) {
            String checkServer = App.getServerOne(context) + App.getRemoteFileNames().get(position);
            // The thread pool is used instead of the default serial executor, so a probe does not
            // queue behind another running task such as a download.
            new RowAdapter.CheckConnectDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, checkServer);
        } else {
            App.showToast(context, context.getString(R.string.not_online_download));
        }
    }

    private void onDownloadConfirmed(DialogInterface dialog, int which) {
        startDownload();
    }

    private void onPlayOnlineClicked(DialogInterface dialog, int which) {
        if (App.isNetworkAvailable(context)) {
            // Same probe as the download path, but here the result leads straight to
            // startPlayback.
            String checkServer = (App.getServerOne(context) + App.getRemoteFileNames().get(position));
            new RowAdapter.CheckConnectStreamingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, checkServer);
        } else {
            App.showToast(context, context.getString(R.string.not_online_buffering));
        }
    }

    private void onRowClick(int row_position, String fileName, View v) {
        // Stored first because the dialog and tasks read the field later, not this argument.
        position = row_position;
        if (!App.fileExists(context, fileName)) {
            showDownloadDialog();
        } else {
            startPlayback();
        }
    }

    private void onDownloadButtonClick(int row_position, String fileName, View v) {
        position = row_position;
        if (!App.fileExists(context, fileName)) {
            showDownloadDialog();
        } else {
            startPlayback();
        }
    }

    /**
     * Stops any running playback, records the row index and the probed server, then starts the
     * service and asks it to play. For a file already on disk no probe has run on this path, so
     * server holds the last probe's choice or the empty string.
     */
    private void startPlayback() {
        if (MurattalService.isActive)
            MurattalService.stopPlayback(context);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("mp3Selected", position);
        editor.putString("serverSelected", server);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getView reading mp3Selected afterwards sees the new row.
        editor.apply();
        Intent murattalService = new Intent(context, MurattalService.class);
        context.startService(murattalService);
        MurattalService.startPlayback(context);
    }

    /**
     * Rows are recycled, so every step below sets state in both branches instead of relying on the
     * inflated defaults.
     */
    @Override
    public View getView(final int position, View row_View, ViewGroup parent) {

        RowItem row_item = getItem(position);

        RowAdapter.ViewHolder holder;

        if (row_View == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row_View = mInflater.inflate(R.layout.row_list, parent, false);
            holder = new RowAdapter.ViewHolder();
            holder.txtTitle = row_View.findViewById(R.id.titleSurah);
            holder.txtSurah = row_View.findViewById(R.id.surah);
            holder.txtDuration = row_View.findViewById(R.id.durasi);
            holder.imgViewAksi = row_View.findViewById(R.id.btn_aksi_list);
            holder.BtnKlikPlayOrDownload = row_View.findViewById(R.id.klikPlayorDownload);
            row_View.setTag(holder);
        } else holder = (RowAdapter.ViewHolder) row_View.getTag();

        // Final copy for the click lambdas. Both listeners are replaced on every bind, so a
        // recycled view never acts on its previous row.
        final int current_Item = position;
        if (myPreferences == null)
            myPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The row matching the stored mp3Selected is highlighted; with nothing stored, row 0 is.
        int musicSelected = myPreferences.getInt("mp3Selected", 0);
        if (current_Item == musicSelected) {
            holder.txtTitle.setTextColor(ContextCompat.getColor(context, R.color.warna_orange));
            holder.txtSurah.setTextColor(ContextCompat.getColor(context, R.color.warnaUtama));
            holder.txtDuration.setTextColor(ContextCompat.getColor(context, R.color.warnaUtama));
        } else {
            holder.txtTitle.setTextColor(ContextCompat.getColor(context, R.color.warna_agak_hitam));
            holder.txtSurah.setTextColor(ContextCompat.getColor(context, R.color.warna_abu_abu));
            holder.txtDuration.setTextColor(ContextCompat.getColor(context, R.color.warna_abu_abu));
        }
        // Text is set only when an item exists at this position, while colors and icon are still
        // set from the index.
        if (row_item != null) {
            holder.txtTitle.setText(row_item.getTitle());
            holder.txtSurah.setText(row_item.getSurah());
            holder.txtDuration.setText(row_item.getDuration());
        }
        // File names are looked up by the row index, so App.getFileNames and
        // App.getRemoteFileNames must line up with the adapter's items.
        String fileSelected = App.getFileNames().get(current_Item);
        if (App.fileExists(context, fileSelected))
            holder.imgViewAksi.setImageResource(R.drawable.ic_player_play);
        else
            holder.imgViewAksi.setImageResource(R.drawable.ic_download);
        holder.BtnKlikPlayOrDownload.setOnClickListener(v -> onRowClick(current_Item, fileSelected, v));
        holder.imgViewAksi.setOnClickListener(v -> onDownloadButtonClick(current_Item, fileSelected, v));
        return row_View;
    }

    /**
     * A true result means server one answered 200 to a GET for this file. Anything else, including
     * a timeout or a redirect, selects server two. A spinner covers the screen until the answer
     * arrives.
     */
    @SuppressLint("StaticFieldLeak")
    private class CheckConnectStreamingTask extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            HttpURLConnection connection = null;

            try {

                connection = (HttpURLConnection) new URL(params[0]).openConnection();
                connection.setRequestMethod("GET");
                connection.setReadTimeout(TIMEOUT);
                connection.setConnectTimeout(TIMEOUT);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setUseCaches(true);
                // Redirects are not followed, so a 3xx reply counts as unavailable instead of
                // being chased to another host.
                connection.setInstanceFollowRedirects(false);
                int responseCode = connection.getResponseCode();

                // Only the status code is read and the body is never consumed. The disconnect in
                // finally releases the connection on every path.
                return responseCode == HttpURLConnection.HTTP_OK;
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // The cast requires the adapter's context to be a PlayerActivity. When that
                // activity is finishing nothing happens, not even dismissing the spinner.
                if (!((PlayerActivity) context).isFinishing()) {
                    if (result)
                        server = App.getServerOne(context);
                    else
                        server = App.getServerTwo(context);
                    startPlayback();
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setMessage(context.getResources().getString(R.string.loading_checking_server));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();
        }

    }

    /**
     * Same probe as the streaming task, but its result sets server and then launches
     * DownloadAsyncTask, which reads that field as it starts.
     */
    @SuppressLint("StaticFieldLeak")
    private class CheckConnectDownloadTask extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            HttpURLConnection connection = null;

            try {

                connection = (HttpURLConnection) new URL(params[0]).openConnection();
                connection.setRequestMethod("GET");
                connection.setReadTimeout(TIMEOUT);
                connection.setConnectTimeout(TIMEOUT);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setUseCaches(true);
                connection.setInstanceFollowRedirects(false);
                int responseCode = connection.getResponseCode();

                return responseCode == HttpURLConnection.HTTP_OK;
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (!((PlayerActivity) context).isFinishing()) {
                    if (result)
                        server = App.getServerOne(context);
                    else
                        server = App.getServerTwo(context);
                    downloadTask = new DownloadAsyncTask();
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setMessage(context.getResources().getString(R.string.loading_checking_server));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();
        }

    }

    /**
     * Downloads the selected file into its _tmp file, resuming from the bytes already there. The
     * file is renamed to its final name only after the whole body has been read. Paths and URL are
     * fixed in onPreExecute, so later clicks do not redirect a running download.
     */
    @SuppressLint("StaticFieldLeak")
    private class DownloadAsyncTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Filled on the UI thread in onPreExecute before doInBackground reads them.
         */
        String fileName, remoteFileName, sourceUrl, destPath, tempPath;
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(Void... voids) {
            HttpURLConnection connection = null;
            RandomAccessFile outputFile = null;

            try {

                // The output file is opened before the connection so the temp file exists.
                // openConnection then sees the same length the file pointer was moved to and asks
                // for the bytes from there.
                outputFile = openOutputFile();
                connection = openConnection();

                // Only 206 continues the kept bytes. A 200 is the whole file, so it starts again
                // from byte 0; any other answer, such as an unfollowed redirect, is a failure.
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) outputFile.setLength(0);
                else if (responseCode != HttpURLConnection.HTTP_PARTIAL) throw new IOException("HTTP " + responseCode);

                long downloadedBytes = 0;
                long totalSize = connection.getContentLength();
                int percent;
                int oldPercent = -1;

                // Counting starts from the temp file's length, which is 0 after a 200 truncated
                // it. For a 206 the Content-Length covers only the rest. Example: 3,000,000 kept
                // plus a 2,000,000 reply gives a total of 5,000,000, and the bar starts at 60.
                if (new File(tempPath).exists()) {

                    downloadedBytes = new File(tempPath).length();
                    totalSize += downloadedBytes;

                }

                InputStream in = connection.getInputStream();

                byte[] buffer = new byte[4096];
                int readed;

                // Cancellation is checked after each read, and a chunk read after cancel is not
                // written. The temp file therefore holds only written bytes, and a later attempt
                // resumes from its length.
                while ((readed = in.read(buffer)) != -1 && !isCancelled()) {
                    downloadedBytes += readed;
                    // Progress is published only for a known size and a risen whole percent, so
                    // the UI gets at most one update per percent. With an unknown length and no
                    // kept bytes, totalSize is -1 and the bar stays at 0.
                    percent = (int) (downloadedBytes * 100 / totalSize);
                    if (totalSize > 0 && percent > oldPercent) {
                        publishProgress(percent, (int) totalSize);
                        oldPercent = percent;
                    }
                    outputFile.write(buffer, 0, readed);
                }

                // A cancelled download keeps its temp file for resuming and reports false, so no
                // playback starts.
                if (isCancelled()) throw new InterruptedException("Cancelling");

                File tempFile = new File(tempPath);
                File destFile = new File(destPath);

                // The final file appears only through this rename. If the rename fails, the temp
                // file stays and the task returns false.
                if (!isCancelled()) if (!tempFile.renameTo(destFile)) throw new Exception("Error");

                outputFile.close();

                return true;

            } catch (InterruptedException e) {

                // Each failure returns false and leaves the temp file as it is, so onPostExecute
                // only closes the dialog and the next attempt resumes.
                return false;

            } catch (SocketTimeoutException e) {

                return false;

            } catch (IOException e) {

                return false;

            } catch (Exception e) {

                return false;

            } finally {

                if (connection != null) {
                    connection.disconnect();
                }
                // This close covers paths that threw before the close above; closing a
                // RandomAccessFile a second time has no effect.
                try { if (outputFile != null) outputFile.close(); } catch (IOException e) { e.printStackTrace(); }

            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (!((PlayerActivity) context).isFinishing()) {
                    // Success plays the saved file through startPlayback, which reads position and
                    // server as they are at that moment.
                    if (result) startPlayback();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
            // params carries the percent and the total size in bytes, cast to int. The message is
            // rebuilt from both on each update.
            progressDialog.setProgress(params[0]);
            progressDialog.setMessage(context.getString(R.string.downloading_dialog, fileName + "\n" + ProgressFormat.format(params[0], params[1])));
        }

        @Override
        protected void onPreExecute() {

            // position and server are copied into the task's fields here, on the UI thread, before
            // the background work.
            fileName = App.getFileNames().get(position);
            remoteFileName = App.getRemoteFileNames().get(position);
            // The URL is the probed server, File.separator, then the remote name. The temp path is
            // the final path plus _tmp.
            sourceUrl = server + File.separator + App.getRemoteFileNames().get(position);
            destPath = App.getMp3Directory(context) + fileName;
            tempPath = App.getMp3Directory(context) + fileName + "_tmp";

            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(context.getString(R.string.downloading_dialog, fileName));
            // Back cancels the dialog and the cancel listener then cancels the task; touches
            // outside do nothing.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            // Null hides the numeric count label, leaving the bar and its percent.
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setOnCancelListener(dialog -> onProgressCancel(dialog));
            progressDialog.show();

        }

        /**
         * Creates the parent directory if needed and opens the temp file read-write, which creates
         * it when absent. The pointer is placed at its end so new bytes are appended; a
         * 3,000,000-byte temp file opens at offset 3,000,000.
         */
        private RandomAccessFile openOutputFile() throws IOException {

            File tempFile = new File(tempPath);

            if (!tempFile.getParentFile().isDirectory() && !tempFile.getParentFile().mkdirs())
                throw new IOException("Cannot create dir");

            RandomAccessFile outputFile = new RandomAccessFile(tempFile, "rw");

            long tempFileLength = 0;
            if (new File(tempPath).exists()) tempFileLength = new File(tempPath).length();

            if (tempFileLength != 0) outputFile.seek(tempFileLength);

            return outputFile;

        }

        /**
         * Only configures the request; nothing is sent until getResponseCode. A non-empty temp
         * file adds a Range header asking for everything from its length on, which a server may
         * answer with 206 or ignore with 200.
         */
        private HttpURLConnection openConnection() throws IOException {

            HttpURLConnection connection = (HttpURLConnection) new URL(sourceUrl).openConnection();

            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setUseCaches(true);
            connection.setInstanceFollowRedirects(false);

            long tempFileLength = 0;
            if (new File(tempPath).exists()) tempFileLength = new File(tempPath).length();

            // resume a partially downloaded file
            if (tempFileLength != 0)
                connection.setRequestProperty("Range", "bytes=" + tempFileLength + "-");

            return connection;

        }

        /**
         * cancel(true) also interrupts the worker thread, and the read loop stops at its next
         * isCancelled check.
         */
        private void onProgressCancel(DialogInterface dialog) {
            downloadTask.cancel(true);
        }
    }

}
