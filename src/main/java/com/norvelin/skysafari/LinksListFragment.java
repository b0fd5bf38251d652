/*
 * Shows a list of online links and opens a tapped link in a WebViewFragment. onCreateView starts
 * with an empty entriesList, attaches HelpListAdapter, and launches AsyncLinksLoader. The loader's
 * background step replaces entriesList through loadLinks. Its UI-thread step notifies the
 * adapter's observers so the list redraws. Links are either built in when the SKY_PORTAL flag is
 * set, or fetched from a product-specific text file whose lines alternate titles and URLs.
 */
package com.norvelin.skysafari;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

//fragment used to show list of online resources
public class LinksListFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener {

    /**
     * The adapter and item clicks index this array directly, so it is never left null; it starts
     * empty and loadLinks swaps in a new array.
     */
    ListView mainList;
    ListEntry[] entriesList;
    String urlStr;
    ListAdapter adapter;

    private class AsyncLinksLoader extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Runs off the UI thread because loadLinks may perform network I/O; the result is
            // always true, even when loading failed.
            loadLinks();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {
            ((HelpListAdapter) adapter).observable.notifyChanged();
            mainList.invalidateViews();
        }
    }

    private void loadLinks() {

        if(CommonActivity.SKY_PORTAL) {

            // Three fixed entries; the first two use different URLs when the default locale's
            // language is "de".
            int numEntries = 3;
            entriesList = new ListEntry[numEntries];

            if(Locale.getDefault().getLanguage().equals("de")) {
                entriesList[0] = new ListEntry("Example Optics", ListEntry.ITEM_ENTRY, "https://de.optics.example/");
                entriesList[1] = new ListEntry("Example Optics Telescopes", ListEntry.ITEM_ENTRY, "https://de.optics.example/telescopes");
            } else {
                entriesList[0] = new ListEntry("Example Optics", ListEntry.ITEM_ENTRY, "https://www.optics.example/");
                entriesList[1] = new ListEntry("Example Optics Telescopes", ListEntry.ITEM_ENTRY, "https://www.optics.example/telescopes");
            }

            entriesList[2] = new ListEntry("Example Astronomy App", ListEntry.ITEM_ENTRY, "https://www.astronomyapp.example/");
        } else {
            if(CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL) {
                urlStr = "https://news.astronomyapp.example/help/lite/ios/links.txt";
            } else if(CommonActivity.SKY_SAFARI_PLUS || CommonActivity.STELLA_ACCESS) {
                urlStr = "https://news.astronomyapp.example/help/plus/ios/links.txt";
            } else if(CommonActivity.SKY_SAFARI_PRO) {
                urlStr = "https://news.astronomyapp.example/help/pro/ios/links.txt";
            } else if(CommonActivity.STARRY_NIGHT_EDU) {
                urlStr = "https://news.astronomyapp.example/help/college/ios/links.txt";
            } else if(CommonActivity.STAR_SEEK) {
                urlStr = "https://news.astronomyapp.example/help/seek/ios/links.txt";
            }
            // Picks the URL by product flag; if no flag matches, urlStr stays as it was, and any
            // failure opening it falls into the catch below.
            urlStr = Utility.convertToHTTPIfNeeded(urlStr);

            //load links from remote source
            try {
                InputStream is;
                HttpURLConnection.setFollowRedirects(true);
                URL url = new URL(urlStr);
                URLConnection conn = url.openConnection();
                if (conn instanceof HttpURLConnection) {
                    HttpURLConnection httpConn = (HttpURLConnection) conn;
                    httpConn.setInstanceFollowRedirects(true);
                }
                String linksStr;
                try {
                    is = conn.getInputStream();
                    try {
                        linksStr = Utility.convertStreamToString(is);
                    } finally {
                        is.close();
                    }
                } finally {
                    if (conn instanceof HttpURLConnection) {
                        ((HttpURLConnection) conn).disconnect();
                    }
                }

                String[] linksComps = linksStr.split("\n");
                // Lines pair up as title then URL. Five lines give two entries, and the unpaired
                // last line is ignored.
                int numEntries = linksComps.length/2;
                entriesList = new ListEntry[numEntries];

                for(int ei = 0; ei < numEntries; ++ei) {
                    entriesList[ei] = new ListEntry(linksComps[ei*2], ListEntry.ITEM_ENTRY, linksComps[ei*2 + 1]);
                }
            } catch (Exception e) {
                // Any failure leaves an empty list rather than stale or partial entries.
                entriesList = new ListEntry[0];
                e.printStackTrace();
            }
        }
    }

    //custom adapter class for links list
    private class HelpListAdapter implements ListAdapter {
        /**
         * Holds the observers the ListView registers; the loader's completion step notifies them
         * directly.
         */
        private final DataSetObservable observable = new DataSetObservable();

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            observable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observable.unregisterObserver(observer);
        }

        @Override
        public int getCount() {
            return entriesList.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, and convertView is not reused.
            ListEntry entry = entriesList[position];
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = null;

            if(entry.type == ListEntry.SECTION_ENTRY) {
                v =  inflater.inflate(R.layout.list_section_heading, null, true);
                TextView titleTextView = (TextView) v.findViewById(R.id.listSection_mainText);
                titleTextView.setText(entriesList[position].title);
                if(CommonActivity.FOR_CHROME){
                    // On that flag, text is enlarged by 30% in pixels; for example, 20 px becomes
                    // 26 px.
                    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextView.getTextSize()*1.3f);
                }
            }else {
                v = inflater.inflate(R.layout.simple_row, null, true);
                TextView titleTextView = (TextView) v.findViewById(R.id.simpleDisclosureRow_mainText);
                titleTextView.setText(entriesList[position].title);
                if(CommonActivity.FOR_CHROME){
                    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextView.getTextSize()*1.3f);
                }
            }

            Utility.colorize(v, true, false);

            return v;
        }

        @Override
        public int getItemViewType(int position) {
            return -1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Section headings cannot be clicked, so onItemClick only sees item rows.
            return entriesList[position].type != ListEntry.SECTION_ENTRY;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.help_list, container, false);

        // The title is installed before the loader starts; the list view is looked up after
        // execute, but entriesList is already non-null.
        installCustomTitle(getString(R.string.links_titlelinks));

        entriesList = new ListEntry[0];

        (new AsyncLinksLoader()).execute();

        mainList = (ListView) mainView.findViewById(R.id.helpList_mainList);
        mainList.setOnItemClickListener(this);

        adapter = new HelpListAdapter();
        mainList.setAdapter(adapter);

        Utility.removeOverscroll(mainList);
        mainList.setDivider(null);

        Utility.colorize(mainView, true, false);

        return mainView;
    }

    @Override
    public void onItemClick(AdapterView<?> a, View l, int position, long id) {

        ListEntry entry = entriesList[position];

        WebViewFragment web = new WebViewFragment();
        String urlStr = entry.urlStr;

        // The entry's URL and title are copied into the new WebViewFragment, which is then added
        // into the main content container.
        web.url = entry.urlStr;
        web.title = entry.title;

        CommonFragment.addFragment(web, R.id.mainContentView);
    }
}
