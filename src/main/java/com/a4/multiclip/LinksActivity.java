/*
 * Screen that receives an HTML page and its Uri, extracts downloadable items from it, lists them
 * in sections with checkboxes and returns the checked ones. Large data crosses intents only as
 * ObjectMap ids: newIntentToExtractDocument stores a DocumentData, handleIntent reads it and calls
 * startExtracting, and returnSelectedItems stores the chosen list for
 * extractInterestingItemsFromResultData. startExtracting picks a LinksCollector from the
 * FileFinder handler for the Uri and wraps it in a LinksCollectorWrapper that drops unwanted file
 * types. It then runs an InterestingItemsExtractor behind a cancellable progress dialog. When the
 * extractor stops, didCollectLinks builds the sectioned list and keeps sectionTuples in the
 * adapter's section order, which the download and select-all code depend on.
 */
package com.a4.multiclip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.R;

import com.common.android.ObjectMap;
import com.common.android.filefinder.FileFinder;
import com.common.android.filefinder.VideoIdExtractor;
import com.common.android.widget.SectionedAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LinksActivity extends ActionBarActivity {
  public static final String EXTRA_DOCUMENT_OBJECT_MAP_ID = "DOCUMENT_OBJECT_MAP_ID";
  public static final String EXTRA_RESULT_OBJECT_MAP_ID = "RESULT_OBJECT_MAP_ID";
  static String TAG = "LinksActivity";
  /**
   * Default set of wanted file types, used on old platforms and when no preference is stored;
   * callers copy it before changing it.
   */
  private static Set<Integer> allFileTypes;

  static {
    Set<Integer> t = new HashSet<Integer>();
    t.add(FileType.TYPE_MOVIE); // video
    t.add(FileType.TYPE_IMAGE); // image
    t.add(FileType.TYPE_PDF); // pdf
    allFileTypes = t;
  }

  private ListView listView;
  private SectionTuple[] sectionTuples;
  private InterestingItemsExtractor extractor;

  public static Intent newIntentToExtractDocument(Activity fromActivity, String html, Uri documentUri) {
    Intent intent = new Intent();
    intent.setClass(fromActivity, CCM.activity(LinksActivity.class));

    // The intent carries only this id; the activity looks the DocumentData up again in
    // handleIntent.
    Long id = ObjectMap.getInstance().put(new DocumentData(html, documentUri));
    intent.putExtra(EXTRA_DOCUMENT_OBJECT_MAP_ID, id);


    return intent;
  }

  public static ArrayList<InterestingItemInterface> extractInterestingItemsFromResultData(Intent intent) {
    Object object = ObjectMap.getInstance().get(intent, EXTRA_RESULT_OBJECT_MAP_ID);
    // Unchecked cast: the id must come from returnSelectedItems of this activity, which stores an
    // ArrayList of items.
    return (ArrayList<InterestingItemInterface>) object;
  }

  public static void disposeResultData(Intent intent) {
    ObjectMap.getInstance().get(intent, EXTRA_RESULT_OBJECT_MAP_ID);
  }

  private ListView getListView() {
    return this.listView;
  }

  private ListAdapter getListAdapter() {
    return this.listView.getAdapter();
  }

  private void setListAdapter(ListAdapter adapter) {
    this.listView.setAdapter(adapter);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before content is set, so this comes ahead of
    // setContentView.
    supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

    super.onCreate(savedInstanceState);

    setContentView(R.layout.links);
    listView = (ListView) this.findViewById(android.R.id.list);
    // Multiple choice makes getCheckedItemPositions the source for the download button, select-all
    // state and the returned selection.
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    listView.setItemsCanFocus(false);

    View emptyView = findViewById(android.R.id.empty);
    listView.setEmptyView(emptyView);

    AdViewHooks.getHooks().onActivityStateChange(this, 1);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    AdViewHooks.getHooks().onActivityStateChange(this, 2);
  }

  @Override
  protected void onStart() {
    super.onStart();
    updateDynamicButtons();

    XEasyTracker.getInstance(this).activityStart(this);
    AdViewHooks.getHooks().onActivityStateChange(this, 3);

    // onStart runs on every restart, so handleIntent has to make sure one document is extracted
    // only once.
    handleIntent(getIntent());
  }

  @Override
  protected void onStop() {
    super.onStop();
    XEasyTracker.getInstance(this).activityStop(this);
    AdViewHooks.getHooks().onActivityStateChange(this, 4);
  }

  @Override
  protected void onResume() {
    super.onResume();
    AdViewHooks.getHooks().onActivityStateChange(this, 5);
  }

  @Override
  protected void onPause() {
    super.onPause();
    AdViewHooks.getHooks().onActivityStateChange(this, 6);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // setIntent is not called, so getIntent() in a later onStart still returns the first intent,
    // whose id extra was already removed.
    handleIntent(intent);
  }

  private void handleIntent(Intent intent) {
    DocumentData d = null;

    try {
      // A value of another type is ignored and d stays null, so nothing is extracted.
      d = (DocumentData) ObjectMap.getInstance().get(intent, EXTRA_DOCUMENT_OBJECT_MAP_ID);
    } catch (ClassCastException e) {
    }

    // Removing the id means a repeated onStart with the same intent finds nothing and does not
    // start a second extraction.
    intent.removeExtra(EXTRA_DOCUMENT_OBJECT_MAP_ID);

    if (null != d && null != d.html && null != d.uri) {
      startExtracting(d.html, d.uri);
    }
  }

  public void onCancelButtonPressed(View v) {
    if (null != extractor) {
      extractor.cancel();
    }

    setResult(RESULT_CANCELED);
    finish();
  }

  public void onDownloadButtonPressed(View v) {
    final SectionedAdapter adapter = (SectionedAdapter) getListAdapter();
    // List positions include header rows; this yields one per-section array of local positions,
    // indexed the same way as sectionTuples.
    SparseBooleanArray[] checkedItemPositions = adapter.convertGlobalPositionsToSectionLocalPositions(getListView().getCheckedItemPositions());
    final ArrayList<InterestingItemInterface> buffer = new ArrayList<InterestingItemInterface>();

    for (int i = 0; i < checkedItemPositions.length; i++) {
      // Relies on sectionTuples having the same count and order as the adapter's sections, which
      // didCollectLinks guarantees.
      putItems(buffer, sectionTuples[i].items, checkedItemPositions[i]);
    }

    SGApplication app = (SGApplication) getApplication();

    // The Runnable is handed to the feature executor; when it runs it logs the action and returns
    // the buffer as the activity result.
    app.getFeatureExecutor().startDownload(this, buffer, new Runnable() {
      @Override
      public void run() {
        UserActionTracker.getInstance().sendUIAction(LinksActivity.this, "dl_button_press");
        returnSelectedItems(buffer);
      }
    });
  }

  private void returnSelectedItems(ArrayList<InterestingItemInterface> buffer) {
    // The list goes back to the caller as an ObjectMap id in the result intent.
    Long retId = ObjectMap.getInstance().put(buffer);

    Intent retIntent = new Intent();
    retIntent.putExtra(EXTRA_RESULT_OBJECT_MAP_ID, retId);

    setResult(RESULT_OK, retIntent);
    finish();
  }

  private void putItems(ArrayList<InterestingItemInterface> buffer, ArrayList<InterestingItemInterface> items, SparseBooleanArray checkedItemPositions) {
    int c = items.size();
    for (int i = 0; i < c; i++) {
      // SparseBooleanArray.get gives false for positions never touched, so those items count as
      // unchecked.
      if (checkedItemPositions.get(i)) {
        InterestingItemInterface item = items.get(i);
        Log.d("MultiClip","enque "+ titleOfItem(item));
        buffer.add(item);
      }
    }
  }

  private FileFinder.Handler handlerForCurrentUri(Uri uri) {
    return FileFinder.getInstance().handlerForUri(uri);
  }

  // The returned extractor yields null for every item when no video id extractor is available
  private LinksCollector.ItemIdExtractor getCollectorItemIdExtractor(
      final VideoIdExtractor extractor) {
    final LinksCollector.ItemIdExtractor ret;

    ret = new LinksCollector.ItemIdExtractor() {
      @Override
      public String extract(InterestingItemInterface item) {
        String id;

        if (null != extractor && null != item.getEntryPointUri()) {
          id = extractor.extractVideoId(item.getEntryPointUri());
        } else {
          id = null;
        }

        return id;
      }
    };

    return ret;
  }

  private void startExtracting(String html, Uri uri) {
    LinksCollector collector;

    // A null handler means FileFinder knows no site-specific handling for this Uri.
    FileFinder.Handler handler = handlerForCurrentUri(uri);


    VideoIdExtractor videoIdExtractor;
    String videoId;

    // Only handlers that also implement VideoIdExtractor can give a video id for the page;
    // otherwise videoId stays null.
    if (handler instanceof VideoIdExtractor) {
      videoIdExtractor = (VideoIdExtractor) handler;
    } else {
      videoIdExtractor = null;
    }

    if (null != videoIdExtractor) {
      videoId = videoIdExtractor.extractVideoId(uri);
    } else {
      videoId = null;
    }

    // Without a handler a generic collector is used; with one, a VideoSite collector gets the
    // page's video id and an extractor for per-item ids.
    if (null == handler) {
      collector = new LinksCollector.Generic();
    } else {
      collector = LinksCollector.VideoSite.newInstance(this, uri, videoId,
                                                       handler,
                                                       getCollectorItemIdExtractor(videoIdExtractor));
    }


    // Blocking applies only when the block behaviour disables movie links and the Blocker also
    // matches this URL.
    boolean isBlocked = AppFeatures.getInstance().getBlockBehaviour().disablesExtractingMovieLinks() &&
                        new Blocker(this.getApplicationContext()).matches(uri.toString());
    // Copied because the preference lookup may return the shared static allFileTypes set, which
    // the filter below must not change.
    final Set<Integer> interestingFileTypes = new HashSet<Integer>(getInterestingFileTypes());
    filterInterestingFileTypes(uri, interestingFileTypes, isBlocked);

    final LinksCollectorWrapper eventListener = new LinksCollectorWrapper(this, collector, interestingFileTypes);


    final InterestingItemsExtractor extractor;
    LinkExtractor linkExtractor = new LinkExtractor(html, uri);
    extractor = InterestingItemsExtractorCreator.getInstance().newItemsExtractor(linkExtractor, eventListener);
    extractor.setInterestingFileTypes(interestingFileTypes);
    extractor.setResourceFinderDelegate(new InterestingItemsExtractor.ResouceFinderDelegate() {
      @Override
      public boolean canHandleUri(Uri uri) {
        return FileFinder.getInstance().canHandleUri(uri);
      }
    });

    // The dialog is indeterminate and cancelable; cancelling stops the extractor and marks the
    // wrapper so its onStop finishes the activity.
    ProgressDialog dia = ProgressDialog.show(this, null, getString(R.string.extracting), true, true,
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            extractor.cancel();
            eventListener.didCancel = true;
          }
        });

    // Set after show() so the wrapper can dismiss the dialog in its onStop.
    eventListener.progressDialog = dia;

    this.extractor = extractor;

    this.extractor.run();
  }

  private Set<Integer> getInterestingFileTypes() {
    final Set<Integer> types;

    // getStringSet only exists from Honeycomb on, so older platforms always get every type.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      types = allFileTypes;
    } else {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      Set<String> typeStrings = prefs.getStringSet("interestingItemTypes", null);
      if (null == typeStrings) {
        types = allFileTypes;
      } else {
        // A stored but empty set yields no types; filteredSections treats an empty set as no
        // filter, so every section is then shown.
        types = new HashSet<Integer>(typeStrings.size());
        if (typeStrings.contains(getString(R.string.prefval_interesting_item_type_video))) {
          types.add(FileType.TYPE_MOVIE);
        }
        if (typeStrings.contains(getString(R.string.prefval_interesting_item_type_image))) {
          types.add(FileType.TYPE_IMAGE);
        }
        if (typeStrings.contains(getString(R.string.prefval_interesting_item_type_pdf))) {
          types.add(FileType.TYPE_PDF);
        }
      }
    }

    return types;
  }

  private void filterInterestingFileTypes(Uri uri, Set<Integer> interestingFileTypes, boolean isBlocked) {
    boolean remove = isBlocked ||
                     !AppFeatures.getInstance().isMovieItemsSectionVisible();
    if (remove) {
      // Set.remove(Object) autoboxes 1, so this removes the element with value 1, not an index.
      interestingFileTypes.remove(1);
    }
  }

  private void didCollectLinks(final LinksCollector.Section[] sections) {
    final CustomSectionedAdapter adapter = new CustomSectionedAdapter();

    final List<SectionTuple> tuples = new ArrayList<SectionTuple>();

    for (int i = 0; i < sections.length; i++) {
      LinksCollector.Section section = sections[i];
      List<InterestingItemInterface> items = section.getItems();

      // Sections with no items get no tuple and no adapter section, so tuples and adapter sections
      // stay one-to-one.
      if (items.size() > 0) {
        SectionTuple t = new SectionTuple();
        t.items = (ArrayList<InterestingItemInterface>) items;

        if (i == 0 && t.items.size() == 0) {
          String auxText = extractor.getWorkaroundText(this);

          if (!TextUtils.isEmpty(auxText)) {
            t.auxiliaryText = auxText;
          }
        }

        tuples.add(t);


        // The SectionTuple itself is the adapter's section id; header views are tagged with it so
        // buttons can be found later.
        adapter.addSection(t, getString(section.getNameResourceId()), adapterWithItems(items));

      }
    }

    this.sectionTuples = tuples.toArray(new SectionTuple[]{});

    setListAdapter(adapter);
    // Clears checks left from a previous list, which would otherwise apply to the new positions.
    getListView().clearChoices();
    // Every row tap can change whether anything is checked and whether a section is fully checked,
    // so both button kinds are refreshed.
    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        updateDynamicButtons();
      }
    });

    updateDynamicButtons();
  }

  private ArrayAdapter<String> adapterWithItems(List<InterestingItemInterface> items) {
    final ArrayList<String> buffer = new ArrayList<String>();
    for (InterestingItemInterface item : items) {
      buffer.add(titleOfItem(item));
    }

    String[] titles = new String[buffer.size()];
    buffer.toArray(titles);

    // Uses the platform multiple-choice row layout and limits each title to two lines, cut at the
    // end.
    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, titles) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTextSize(16.0f);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setMaxLines(2);
        return view;
      }
    };

    return arrayAdapter;
  }


  private String titleOfItem(InterestingItemInterface item) {
    String title = item.getTitle();
    if (null == title || "".equals(title)) {
      Uri uri = item.getEntryPointUri();
      if (null == uri) {
        uri = item.getResourceUri();
      }
      title = uri.getLastPathSegment();
    }
    if (null == title) {
      title = "";
    }
    return title;
  }

  private void updateDynamicButtons() {
    updateDownloadButtonEabled();
    updateSelectAllButtons();
  }

  private void updateDownloadButtonEabled() {
    Button button = (Button) findViewById(R.id.downloadButton);
    // indexOfValue(true) is non-negative only when at least one position is checked.
    button.setEnabled(getListView().getCheckedItemPositions().indexOfValue(true) >= 0);
  }

  private void updateSelectAllButtons() {
    CustomSectionedAdapter adapter = (CustomSectionedAdapter) getListAdapter();
    // onStart calls this before any list exists; the null adapter check also keeps the loop away
    // from a still-null sectionTuples.
    if (null != adapter) {
      for (SectionTuple sec : sectionTuples) {
          updateSelectAllButton(sec, null);
      }
    }
  }

  private void updateSelectAllButton(SectionTuple sectionTuple, Button button) {
    updateSelectAllButton(sectionTuple, button, SectionTuple.UNKNOWN);
  }

  private void updateSelectAllButton(SectionTuple sectionId, Button button, int onClickListenerType) {
    if (null == button) {
      // A header scrolled off screen is not found, so nothing changes here; getHeaderView
      // refreshes the button when the header is shown again.
      View sectionHeader = getListView().findViewWithTag(sectionId);
      if (null != sectionHeader) {
        button = (Button) sectionHeader.findViewById(R.id.selectAllButton);
      }
    }

    if (null != button) {
      SectionTuple section = sectionId;
      if (0 == section.items.size()) {
        button.setVisibility(View.GONE);
      } else {
        button.setVisibility(View.VISIBLE);

        // UNKNOWN means deciding from the current checks: DESELECT_ALL only if every item is
        // checked, e.g. 3 items with 2 checked gives SELECT_ALL.
        if (SectionTuple.UNKNOWN == onClickListenerType) {
          onClickListenerType = SectionTuple.DESELECT_ALL;
          CustomSectionedAdapter adapter = (CustomSectionedAdapter) getListAdapter();
          // The section's items are treated as count consecutive list positions starting at this
          // one.
          int firstItemIndex = adapter.getPositionOfSection(section, true);
          int firstCheckedItemIndex = firstItemIndex;
          int count = adapter.getItemsCountOfSection(section);
          ListView view = getListView();
          for (int i = 0; i < count; i++) {
            if (!view.isItemChecked(firstCheckedItemIndex + i)) {
              onClickListenerType = SectionTuple.SELECT_ALL;
              break;
            }
          }
        }

        assert (SectionTuple.SELECT_ALL == onClickListenerType || SectionTuple.DESELECT_ALL == onClickListenerType);

        button.setText((SectionTuple.DESELECT_ALL == onClickListenerType) ? R.string.button_deselect_all : R.string.button_select_all);
        button.setOnClickListener(createOnClickSelectAllButtonListener(section));

        // Stored on the section so the click listener knows which action the button currently
        // offers.
        section.onClickListenerType = onClickListenerType;
      }
    }
  }

  private void selectAll(SectionTuple section) {
    checkAllItems(section, true);
  }

  private void deselectAll(SectionTuple section) {
    checkAllItems(section, false);
  }

  /**
   * Checks or unchecks each of the section's consecutive positions, then refreshes the download
   * button and sets this section's button to the opposite action.
   */
  private void checkAllItems(SectionTuple section, boolean value) {
    CustomSectionedAdapter adapter = (CustomSectionedAdapter) getListAdapter();

    int firstItemIndex = adapter.getPositionOfSection(section, true);
    int firstCheckedItemIndex = firstItemIndex;
    int count = adapter.getItemsCountOfSection(section);

    ListView view = getListView();
    for (int i = 0; i < count; i++) {
      view.setItemChecked(firstCheckedItemIndex + i, value);
    }

    updateDownloadButtonEabled();
    // After checking all, the button offers deselect; after unchecking all, it offers select.
    updateSelectAllButton(section, null, (value == true ? SectionTuple.DESELECT_ALL : SectionTuple.SELECT_ALL));
  }

  private View.OnClickListener createOnClickSelectAllButtonListener(final SectionTuple section) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The mode is read at click time, so one listener keeps working after later updates change
        // the mode.
        switch (section.onClickListenerType) {
          case SectionTuple.SELECT_ALL:
            selectAll(section);
            break;

          case SectionTuple.DESELECT_ALL:
            deselectAll(section);
            break;
        }
      }
    };
  }

  /**
   * Holder for the page HTML and Uri, kept in the ObjectMap between newIntentToExtractDocument and
   * handleIntent.
   */
  private static class DocumentData {
    private String html;
    private Uri uri;

    DocumentData(String html, Uri uri) {
      this.html = html;
      this.uri = uri;
    }
  }

  /**
   * Per-section state used as the adapter's section id: its items, optional text under the header
   * and the action its select-all button offers.
   */
  static class SectionTuple {
    static final int UNKNOWN = 0;
    static final int SELECT_ALL = 1;
    static final int DESELECT_ALL = 2;
    ArrayList<InterestingItemInterface> items;
    String auxiliaryText;
    int onClickListenerType = UNKNOWN;
  }

  /**
   * Forwards each found item to the collector; when the extractor stops, it closes the dialog and
   * hands the type-filtered sections to the activity.
   */
  private static class LinksCollectorWrapper implements InterestingItemsExtractor.EventListener {
    protected LinksActivity activity;
    private Set<Integer> interestingFileTypes;
    private LinksCollector collector;
    private ProgressDialog progressDialog;
    private boolean didCancel;

    LinksCollectorWrapper(LinksActivity activity, LinksCollector collector, Set<Integer> interestingFileTypes) {
      this.activity = activity;
      this.collector = collector;
      this.interestingFileTypes = interestingFileTypes;
    }


    @Override
    public void onStop() {

      if (null != progressDialog && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }

      // After a cancel the activity is finished, and the sections below are still built and passed
      // on.
      if (didCancel) {
        activity.finish();
      }

      LinksCollector.Section[] sections = collector.getSections();

      sections = filteredSections(sections, interestingFileTypes);

      activity.didCollectLinks(sections);
    }

    @Override
    public void onItemFound(InterestingItemInterface itemInterface) {
      collector.collect(itemInterface);
    }

    private LinksCollector.Section[] filteredSections(LinksCollector.Section[] sections, Set<Integer> interestingFileTypes) {
      LinksCollector.Section[] outSections;

      // A null or empty type set means no filtering, and the sections are returned as they are.
      if (null == sections || null == interestingFileTypes || interestingFileTypes.size() == 0) {
        outSections = sections;
      } else {
        List<LinksCollector.Section> sectionsList = new ArrayList<LinksCollector.Section>(Arrays.asList(sections));
        Iterator<LinksCollector.Section> iter = sectionsList.iterator();

        while (iter.hasNext()) {
          LinksCollector.Section sec = iter.next();

          // Keeps only sections of wanted types, e.g. with types {TYPE_IMAGE} only the image
          // section remains.
          if (!interestingFileTypes.contains(sec.getFileType())) {
            iter.remove();

          }
        }

        outSections = sectionsList.toArray(new LinksCollector.Section[0]);
      }

      return outSections;
    }

  }

  /**
   * Builds section headers holding the title, a select-all button and optional auxiliary text.
   */
  private class CustomSectionedAdapter extends SectionedAdapter {
    @Override
    protected View getHeaderView(Object sectionId, String title, View contentView, ViewGroup parent) {
      ViewGroup view = (ViewGroup) contentView;
      if (null == view) {
        // A recycled header is reused; a new one is inflated only when none is given.
        view = (ViewGroup) getLayoutInflater().inflate(R.layout.links_header, parent, false);
      }

      // The tag lets updateSelectAllButton find this header through findViewWithTag.
      view.setTag(sectionId);


      TextView textView = (TextView) view.findViewById(R.id.textView);
      textView.setText(title);

      Button button = (Button) view.findViewById(R.id.selectAllButton);
      // The button is passed directly, and its mode is worked out again from the current checks
      // each time the header is bound.
      updateSelectAllButton((SectionTuple) sectionId, button);

      TextView auxTextView = (TextView) view.findViewById(R.id.auxTextView);
      SectionTuple section = (SectionTuple) sectionId;
      if (null == section.auxiliaryText) {
        auxTextView.setVisibility(View.GONE);
      } else {
        auxTextView.setVisibility(View.VISIBLE);
        auxTextView.setText(section.auxiliaryText);
      }

      return view;
    }
  }
}
