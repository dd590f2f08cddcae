/*
 * Dialog that browses the device's file system, starting in the app's internal files directory,
 * and reports the absolute path of a tapped file. currentDir holds the directory shown, and the
 * files list is shared with the adapter, so every navigation step sets currentDir and calls
 * loadFiles, which refills that list and notifies the adapter. onCreateView builds the list and
 * adapter and onResume loads the first listing, so loadFiles depends on onCreateView having run. A
 * tapped directory becomes the new currentDir; a tapped file goes to the listener and the dialog
 * closes.
 */
package com.belvaren.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.demo.R;
import com.belvaren.ui.widget.StyleableButton;
import com.belvaren.ui.widget.StyleableTextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePickerFragment extends com.actionbarsherlock.app.SherlockDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private View rootView;
    private StyleableButton upButton;
    private StyleableButton sdcardButton;
    private ListView fileList;
    private StyleableTextView emptyTextView;
    protected File currentDir;
    /**
     * Same list object the adapter wraps; it is edited in place rather than replaced.
     */
    protected ArrayList<File> files;
    protected FileAdapter adapter;
    /**
     * Suffixes a file name must end with to be listed; an empty array lists every file.
     */
    protected String[] allowedExtensions;
    protected String rootPath;
    /**
     * Hidden entries are dropped from listings unless this is set.
     */
    protected boolean showHidden = false;
    /**
     * Set only by the one-argument constructor; when null, onItemClick falls back to the host
     * activity.
     */
    private OnFileSelectedListener listener;

    public interface OnFileSelectedListener {
        public void onFileSelected(String filepath);
    }

    public FilePickerFragment() {
    }

    public FilePickerFragment(OnFileSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getDialog().setTitle(R.string.title_dialog_filePicker);

        rootView = inflater.inflate(R.layout.fragment_filepicker, null);

        upButton = (StyleableButton) rootView.findViewById(R.id.btn_filePicker_up);
        upButton.setOnClickListener(this);
        sdcardButton = (StyleableButton) rootView.findViewById(R.id.btn_sdcard_folder);
        sdcardButton.setOnClickListener(this);
        fileList = (ListView) rootView.findViewById(R.id.list_filepicker);
        emptyTextView = (StyleableTextView) rootView.findViewById(R.id.txt_filePicker_emptyText);

        fileList.setEmptyView(emptyTextView);
        fileList.setOnItemClickListener(this);

        // Set up the directories
        final Context context = getActivity();
        // The starting directory is the app's private files folder.
        rootPath = context.getFilesDir().getAbsolutePath();
        currentDir = new File(rootPath);

        files = new ArrayList<File>();
        adapter = new FileAdapter(context, files);
        fileList.setAdapter(adapter);

        // Setup as any type of file, we could determine this a better way
        allowedExtensions = new String[0];

        return rootView;
    }

    @Override
    public void onResume() {
        loadFiles();
        super.onResume();
    }

    protected void loadFiles() {
        files.clear();
        ExtensionFileFilter filter = new ExtensionFileFilter(allowedExtensions);
        // listFiles returns null when the directory can't be read or isn't a directory; the list
        // then stays empty and the empty view shows.
        File[] f = currentDir.listFiles(filter);
        if (f != null && f.length>0) {
            for (File file: f){
                if (!file.isHidden() || showHidden)
                    files.add(file);
            }
            // Directories come first, then entries ordered by name ignoring case.
            Collections.sort(files, new FileComparator());
        }
        adapter.notifyDataSetChanged();
    }

    public void navigateUp() {
        // At the file-system root there is no parent, so the button does nothing.
        if (currentDir.getParentFile() != null) {
            currentDir = currentDir.getParentFile();
            loadFiles();
        }
    }

    private void navigateToSdCard(){
        currentDir = Environment.getExternalStorageDirectory();
        loadFiles();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        File item = (File) fileList.getItemAtPosition(position);
        if (item.isFile()) {
            OnFileSelectedListener l = listener;
            // The explicit listener wins; otherwise the host activity is used if it implements the
            // interface, and if neither exists the dialog still dismisses with no report.
            if (l == null && getActivity() instanceof OnFileSelectedListener)
                l = (OnFileSelectedListener) getActivity();
            if (l != null)
                l.onFileSelected(item.getAbsolutePath());
            dismiss();
            return;
        }
        // Anything that isn't a plain file is treated as a directory to enter.
        currentDir = item;
        loadFiles();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_filePicker_up:
                navigateUp();
                break;

            case R.id.btn_sdcard_folder:
                navigateToSdCard();
                break;
        }
    }

    private class FileAdapter extends ArrayAdapter<File> {

        private List<File> files;

        public FileAdapter(Context context, List<File> files) {
            super(context, R.layout.item_list_filepicker, android.R.id.text1, files);
            this.files = files;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Reuses a recycled row when the list offers one and inflates only otherwise; icon and
            // text are set every time so old values never show.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.item_list_filepicker, parent, false);
            }

            File item = files.get(position);

            ImageView icon = (ImageView) row.findViewById(R.id.file_picker_image);
            TextView text = (TextView) row.findViewById(R.id.file_picker_text);
            text.setSingleLine(true);
            text.setText(item.getName());

            if (item.isFile()) {
                icon.setImageResource(R.drawable.clsa_file);
            } else {
                icon.setImageResource(R.drawable.clsa_folder);
            }
            return row;
        }
    }


    private class FileComparator implements Comparator {

        @Override
        public int compare(Object object, Object object2) {
            return compareFiles(((File) object), ((File) object2));
        }

        public int compareFiles(File f1, File f2) {
            // The same object short-circuits to equal.
            if (f1 == f2)
                return 0;
            if (f1.isDirectory() && f2.isFile())
                return -1;
            if (f1.isFile() && f2.isDirectory())
                return 1;

            // For two entries of the same kind, e.g. folders apple and Banana, apple sorts first
            // because case is ignored.
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    }


    private class ExtensionFileFilter implements FilenameFilter {

        private String[] extensions;

        public ExtensionFileFilter(String[] extensions) {
            this.extensions = extensions;
        }

        public boolean accept(File dir, String name) {
            // Directories always pass so the user can keep navigating whatever extensions are set.
            if (new File(dir, name).isDirectory()) {
                return true;
            }
            else if (extensions != null && extensions.length > 0) {
                for (int i = 0; i < extensions.length; i++) {
                    // Case-sensitive suffix match: with .pdf, report.pdf is listed but report.PDF
                    // is not.
                    if (name.endsWith(extensions[i])) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
    }
}
