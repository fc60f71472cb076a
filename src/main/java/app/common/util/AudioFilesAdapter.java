/*
 * Backs a RecyclerView with an array of files, one row per file, whose text is the file's name.
 * setFiles swaps in the array, getItemCount reports its length and onBindViewHolder reads the
 * entry at the row's position, so rows and array always agree in size.
 */
package app.common.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import sound.meter.R;

/**
 * One row per audio file, showing its name.
 */
public class AudioFilesAdapter extends RecyclerView.Adapter<AudioFilesAdapter.FileHolder> {
    /**
     * Starts empty, so the list shows no rows until setFiles is called.
     */
    private File[] files = new File[0];

    static class FileHolder extends RecyclerView.ViewHolder {
        FileHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Null, when the folder could not be made, shows an empty list.
     */
    public void setFiles(Context context, File[] files) {
        this.files = files == null ? new File[0] : files;
    }

    @Override
    public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audio_file, parent, false));
    }

    /**
     * The cast requires the root view of row_audio_file to be a TextView.
     */
    @Override
    public void onBindViewHolder(FileHolder holder, int position) {
        ((TextView) holder.itemView).setText(files[position].getName());
    }

    @Override
    public int getItemCount() {
        return files.length;
    }
}
