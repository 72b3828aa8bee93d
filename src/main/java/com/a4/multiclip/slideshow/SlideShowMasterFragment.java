/*
 * Coordinates the slideshow screens. Every child fragment and dialog it creates gets this fragment
 * as its target, asks it for a delegate through the matching getDelegate overload, and reports the
 * user's choices back through that delegate. A source or current list id travels with each child
 * inside a nested caller-data bundle in its arguments. The target request code tells the shared
 * dialogs which operation they serve. Browser move, copy and delete actions keep their
 * ActionResultCallback in a field until a dialog finishes them, and an import with no list keeps
 * its images until a destination list is chosen or created.
 */
package com.a4.multiclip.slideshow;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.R;

import com.a4.multiclip.GenericBulkImporter;
import com.a4.multiclip.GenericBulkImporter.CompletionHandler;
import com.a4.multiclip.GenericBulkImporter.ItemImporter;
import com.a4.multiclip.GenericBulkImporter.SimpleProgressDisplayCallbacks;
import com.a4.multiclip.slideshow.ImageFileImporter.Importable;
import com.a4.multiclip.slideshow.ImageImporterFragment.ImageInfo;
import com.a4.multiclip.slideshow.ImageImporterFragment.ImportProgressCallback;
import com.a4.multiclip.slideshow.SlideShowBrowserFragment.Action;
import com.a4.multiclip.slideshow.SlideShowBrowserFragment.ActionResultCallback;
import com.a4.multiclip.slideshow.SlideShowBrowserFragment.SlideShowImageInfo;

import java.util.List;

/**
 * Implements one DelegateProvider interface per child kind. Each getDelegate overload builds its
 * inner delegate on first use and returns the same instance on later calls.
 */
public class SlideShowMasterFragment extends Fragment
implements ImageImporterFragment.DelegateProvider
, SlideShowIndexFragment.DelegateProvider
, NameDialogFragment.DelegateProvider
, SlideShowBrowserFragment.DelegateProvider
, DeleteConfirmDialogFragment.DelegateProvider
, DestinationSelectDialogFragment.DelegateProvider
{
	/**
	 * The hosting activity must implement this. getDelegate() casts getActivity() to it, so any
	 * other host fails with a ClassCastException.
	 */
	interface DelegateProvider
	{
		Delegate getDelegate(SlideShowMasterFragment fragment);
	}
	
	interface Delegate
	{
		/**
		 * Receives the fragments this class opens as full screens: the browser, the image picker
		 * and the slideshow player.
		 */
		public void pushFragment(Fragment fragment);
	}
	
	/**
	 * Key of the nested bundle in a child's arguments that holds its "listId". setupTargetFragment
	 * writes it and getFragmentListId reads it.
	 */
	static final String FRAGMENT_ARGS_CALLER_DATA = "callerData";
	
	/**
	 * A request code is only read by the dialog kind it was set on, so equal values across kinds
	 * do not collide. For example, 1 means create or rename for NameDialogFragment but whole-list
	 * deletion for DeleteConfirmDialogFragment.
	 */
	static final int RC_CREATE_OR_RENAME_ONLY = 1;
	
	static final int RC_DELETE_CONFIRM_LIST = 1;
	/**
	 * 2 means item deletion for the confirm dialog, and a move for the destination and name
	 * dialogs.
	 */
	static final int RC_DELETE_CONFIRM_LIST_ITEMS = 2;
	
	static final int RC_MOVE_ITEMS = 2;
	static final int RC_COPY_ITEMS = 3;
	/**
	 * Set on a destination or name dialog opened for an import whose picker had no list id. The
	 * pending images then go into the chosen or newly created list.
	 */
	static final int RC_IMPORT_IMAGES = 4;
	
	private ImageImporterFragmentDelegate imageImportFragmentDelegate;
	private SlideShowIndexFragment.Delegate indexFragmentDelegate;
	private NameDialogFragment.Delegate nameDialogDelegate;
	private SlideShowBrowserFragment.Delegate browserFragmentDelegate;
	private DeleteConfirmDialogFragment.Delegate deleteConfirmDelegate;
	private DestinationSelectDialogFragment.Delegate destinationSelectDialogFragmentDelegate;
	
	/**
	 * Holds at most one pending browser callback between opening a dialog and finishing the
	 * action. A new action replaces it, and invokeActionResultCallback clears it.
	 */
	private SlideShowBrowserFragment.ActionResultCallback actionResultCallback;
	
	/**
	 * Images waiting for a destination list. They are set together with importProgressCallback in
	 * ImageImporterFragmentDelegate.importImages and taken together by performPendingImport.
	 */
	private List<ImageInfo> importingImages;
	ImportProgressCallback importProgressCallback;
	
	public static SlideShowMasterFragment newInstance() 
	{
		SlideShowMasterFragment f = new SlideShowMasterFragment();
		f.setArguments(new Bundle());
		return f;
	}
	private Delegate getDelegate()
	{
		return ((DelegateProvider) getActivity()).getDelegate(this);
	}
	@Override
	public Context getContext()
	{
		// Returns the hosting activity, which toasts, resources and content-provider calls all
		// use. It is null while the fragment is detached.
		return getActivity();
	}

	/**
	 * Sets this fragment as the target with request code 0 and leaves the arguments untouched.
	 */
	private <T extends Fragment> T setupTargetFragment(T f)
	{
		return setupTargetFragment(f, 0);
	}
	/**
	 * Only the target and request code change, so caller data already in the arguments stays. The
	 * import without a list relies on this to change the code while keeping the list id set by
	 * newDestinationDialogFragment.
	 */
	private <T extends Fragment> T setupTargetFragment(T f, int requestCode)
	{
		f.setTargetFragment(this, requestCode);
		return f;
	}
	/**
	 * Stores a list id with request code 0. The long parameter type selects this overload, so an
	 * int literal such as -1 picks the request-code overload instead.
	 */
	private <T extends Fragment> T setupTargetFragment(T f, long listId)
	{
		return setupTargetFragment(f, 0, listId);
	}
	/**
	 * Replaces any existing caller-data bundle with a new one holding only listId, so other caller
	 * keys are dropped. The fragment must already carry an arguments bundle, since getArguments()
	 * is dereferenced directly.
	 */
	private <T extends Fragment> T setupTargetFragment(T f, int requestCode, long listId)
	{
		Fragment r = setupTargetFragment(f, requestCode);
		Bundle callerData = new Bundle();
		callerData.putLong("listId", listId);
		
		r.getArguments().putBundle(FRAGMENT_ARGS_CALLER_DATA, callerData);
		return (T)r;
	}

	/**
	 * Returns -1 when the fragment has no arguments, no caller-data bundle or no listId. Callers
	 * treat any negative value as no list.
	 */
	private long getFragmentListId(Fragment f)
	{
		long r = -1;
		Bundle b = f.getArguments();
		if (b != null) {
			b = b.getBundle(FRAGMENT_ARGS_CALLER_DATA);
		}
		
		if (b != null) {
			r = b.getLong("listId", -1);
		}
		
		return r;
	}
	private void toast(int toastId)
	{
		// A zero resource id means no message, so nothing is shown.
		if (toastId != 0) {
			Toast.makeText(getContext(), toastId, Toast.LENGTH_SHORT).show();
		}
	}
	private void toast(CharSequence message)
	{
		if (!TextUtils.isEmpty(message)) {
			Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
		}
	}
	private String getQuantityString(int id, int quantity)
	{
		// Uses the quantity as the single format argument. For quantity 3, a plural pattern such
		// as "%d items" becomes "3 items".
		return getQuantityString(id, quantity, quantity);
	}
	private String getQuantityString(int id, int quantity, Object... formatArgs)
	{
		return getResources().getQuantityString(id, quantity, formatArgs);
	}
	private CharSequence getQuantityText(int id, int quantity)
	{
		return getResources().getQuantityText(id, quantity);
	}
	
	/**
	 * Selects the lists a move, copy or import may target: every slideshow whose _id differs from
	 * currentListId, with only the _id and name columns. The destination dialog's openCursor runs
	 * the same query, so its rows match the emptiness check below.
	 */
	private Cursor openDestionationSlideShowCursor(long currentListId)
	{
		String selection = "_id != ?";
		String[] selectionArgs = {String.valueOf(currentListId)};
		return SlideShowContentProviderUtil.openCursorForSlideShows(getContext(), new String[]{"_id", "name"}, selection, selectionArgs);
	}
	
	private DialogFragment newDestinationDialogFragment(long currentListId, Bundle callerInfo)
	{
		// Opens the cursor only to test for a first row, then closes it at once. With
		// currentListId 5 and list 5 as the only list, the cursor is empty, so the user is asked
		// to name a new list instead.
		Cursor c = openDestionationSlideShowCursor(currentListId);
		boolean isEmpty = !c.moveToFirst();
		c.close();
		
		DialogFragment f;
		if(!isEmpty) {
			f = DestinationSelectDialogFragment.newInstance(true, callerInfo);
		} else {
			// no list to move/copy, so just create a new list:
			f = NameDialogFragment.newInstance(callerInfo);
		}
		// Both branches get this fragment as target and currentListId as caller data, which
		// onSelect and onReceiveName read back as the source list. Callers then set the request
		// code.
		return setupTargetFragment(f, currentListId);
	}
	/**
	 * Takes the pending images and callback and clears both fields before importing, so a later
	 * import cannot reuse them. A pending import must have been stored first, since importImages
	 * reads the list's size.
	 */
	private void performPendingImport(long listId)
	{
		List<ImageInfo> images = importingImages;
		ImportProgressCallback callback = importProgressCallback;
		importingImages = null;
		importProgressCallback = null;
		
		importImages(listId, images, callback);
	}

	@Override
	public ImageImporterFragment.Delegate getDelegate(ImageImporterFragment fragment)
	{
		if (imageImportFragmentDelegate == null) {
			imageImportFragmentDelegate = new ImageImporterFragmentDelegate();
		}
		return imageImportFragmentDelegate;
	}
	private class ImageImporterFragmentDelegate implements ImageImporterFragment.Delegate
	{
		/**
		 * Selection changes need no action here.
		 */
		@Override
		public void onImageSelectionChanged(ImageImporterFragment fragment, ImageInfo imageInfo, boolean selected, SparseBooleanArray selection)
		{
		}
		@Override
		public void importImages(ImageImporterFragment fragment, List<ImageInfo> images, ImportProgressCallback callback)
		{
			// A non-negative list id in the picker's caller data means import straight into that
			// list. Otherwise the user chooses a destination first.
			long listId = getFragmentListId(fragment);
			if (listId >= 0) {
				SlideShowMasterFragment.this.importImages(listId, images, callback);
			} else {
				importingImages = images;
				importProgressCallback = callback;
				
				// Passing -1 excludes no list from the choice. If no lists exist, the returned
				// dialog is a name dialog, which creates a list and runs the pending import
				// through createAndImport.
				Fragment f = newDestinationDialogFragment(-1, null);
				f = setupTargetFragment(f, RC_IMPORT_IMAGES);
				
				((DialogFragment) f).show(getFragmentManager(), "destination");
			}
		}
	}
	/**
	 * Adds two things to the generic progress display: a plural finish toast with the imported
	 * count, and dismissal of the modal dialog it was given.
	 */
	private abstract static class ProgressManager extends SimpleProgressDisplayCallbacks
	{
		private AlertDialog dialog;
		
		public ProgressManager(Context context, 
								AlertDialog dialog, 
								TextView titleLabel, 
								TextView progressLabel, 
								ProgressBar progressBar)
		{
			super(context, titleLabel, progressLabel, progressBar);
			this.dialog = dialog;
		}
		
		@Override
		protected CharSequence getFinishToastMessage(Context context, int numberOfItems)
		{
			return context.getResources().getQuantityString(R.plurals.slideshow__imported_N_images, numberOfItems, numberOfItems);
		}
		@Override
		protected void dismissModalView()
		{
			// Dismisses only a dialog still on screen, then drops the reference, so repeated calls
			// do nothing.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
	}
	private void importImages(final long listId, final List<ImageInfo> images, final ImportProgressCallback callback)
	{
		// Builds a non-cancelable progress dialog, wires a GenericBulkImporter over the images,
		// and starts it. Each image is imported and, on success, added to listId.
		final ImageFileImporter importer = new ImageFileImporter(getContext());
		
		View view = View.inflate(getActivity(), R.layout.playlist__dialog_import_progress, null);
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setCancelable(false)
			.setView(view)
			.create();
		TextView titleLabel = (TextView) view.findViewById(R.id.title);
		TextView progressLabel = (TextView) view.findViewById(R.id.progressText);
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		// Every item shows the same fixed title, whatever its index.
		final ProgressManager manager = new ProgressManager(getActivity(), dialog, titleLabel, progressLabel, progressBar) {
			@Override
			protected CharSequence getItemTitle(int index)
			{
				return getString(R.string.slideshow__importing_);
			}
		};
		
		GenericBulkImporter bulkImporter = new GenericBulkImporter
			(images.size(), 
				new ItemImporter()
				{
					@Override
					public void importItemAtIndex(final int index, final CompletionHandler completion)
					{
						final ImageInfo image = images.get(index);
						Importable importable = importer.createImportable(image.uri);
						importer.importImage(null, importable, new ImageFileImporter.CompletionHandler()
						{
							@Override
							public void onImportComplete(long id)
							{
								// A negative id from ImageFileImporter means the image failed. It
								// is reported to the bulk importer as unsuccessful and is neither
								// added to the list nor passed to the caller's callback.
								if (id >= 0) {
									// Adds the new image id to the target list as a one-element
									// array.
									SlideShowContentProviderUtil.addListImage(getContext(), listId, new long[]{id});
									// Progress is reported to the bulk importer before the
									// picker's callback hears about the image.
									completion.onComplete(index, true);
									callback.onImportImage(image);
								} else {
									completion.onComplete(index, false);
								}
							}
						});
					}
				});
		// Links the progress manager and the bulk importer in both directions: setImporter here,
		// setProgressCallbacks below.
		manager.setImporter(bulkImporter);
		view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				manager.cancel();
			}
		});
		
		bulkImporter.setProgressCallbacks(manager);
		
		// The dialog is shown before performBulkImport starts the items. Since the dialog is not
		// cancelable, its cancel button is the only way to stop.
		dialog.show();
		
		bulkImporter.performBulkImport();
	}
	
	@Override
	public SlideShowIndexFragment.Delegate getDelegate(SlideShowIndexFragment fragment)
	{
		if (indexFragmentDelegate == null) {
			indexFragmentDelegate = new SlideShowIndexFragmentDelegate();
		}
		return indexFragmentDelegate;
	}
	private class SlideShowIndexFragmentDelegate implements SlideShowIndexFragment.Delegate
	{
		@Override
		public void showListContent(SlideShow slideShow)
		{
			Fragment f = SlideShowBrowserFragment.newInstance(slideShow);
			// The browser gets this fragment as target with no list id in its caller data. Its own
			// list id reaches the delegates through getListId.
			getDelegate().pushFragment(setupTargetFragment(f));
		}
		@Override
		public void createNewList()
		{
			// The request-code overload stores no list id, so onReceiveName sees -1 and creates a
			// new list.
			Fragment f = NameDialogFragment.newInstance(null);
			f = setupTargetFragment(f, RC_CREATE_OR_RENAME_ONLY);
			
			((DialogFragment) f).show(getFragmentManager(), "slideshow");
		}
		@Override
		public void renameSlideShow(SlideShow slideShow)
		{
			// Storing the slideshow id makes onReceiveName rename that list instead of creating
			// one.
			DialogFragment f = NameDialogFragment.newInstance(slideShow.name, null);
			f  = setupTargetFragment(f, RC_CREATE_OR_RENAME_ONLY, slideShow.id);
			f.show(getFragmentManager(), "slideshow");
		}
		@Override
		public void deleteSlideShow(SlideShow slideshow)
		{
			// The message is the singular confirm text, a blank line, then the list name.
			CharSequence msg = getQuantityText(R.plurals.slideshow__delete_confirm_message, 1);
			msg = TextUtils.join("", new CharSequence[]{msg, "\n\n", slideshow.name});
			
			Bundle callerInfo = new Bundle();
			callerInfo.putString("listName", slideshow.name);
			
			Fragment f = DeleteConfirmDialogFragment.newInstance(getContext(), msg, callerInfo);
			// Request code 1 plus the list id tells onDeleteConfirmed to delete the whole list.
			f = setupTargetFragment(f, RC_DELETE_CONFIRM_LIST, slideshow.id);
			((DialogFragment)f).show(getFragmentManager(), "confirm");
		}
		@Override
		public void presentImagePickerToImport(SlideShow slideShow)
		{
			// A null slideshow stores -1, so the picker's import asks for a destination list.
			long listId = slideShow == null ? -1 : slideShow.id;
			Fragment f = ImageImporterFragment.newInstance();
			f = setupTargetFragment(f, listId);
			
			getDelegate().pushFragment(f);
		}
		@Override
		public void startSlideShow(SlideShow slideShow)
		{
			// Passes only the list id, whereas the browser's variant also passes a first image
			// position.
			Fragment f = SlideShowShowFragment.newInstance(slideShow.id);
			f = setupTargetFragment(f);
			getDelegate().pushFragment(f);
		}
	}
	@Override
	public NameDialogFragment.Delegate getDelegate(NameDialogFragment fragment)
	{
		if (nameDialogDelegate == null) {
			nameDialogDelegate = new NameDialogFragmentDelegate();
		}
		return nameDialogDelegate;
	}
	private class NameDialogFragmentDelegate implements NameDialogFragment.Delegate
	{
		@Override
		public void onReceiveName(NameDialogFragment f, String name, Bundle callerInfo)
		{
			// An empty name does nothing: no list is created, and no pending callback or pending
			// import is consumed.
			if (!TextUtils.isEmpty(name))
			{
				// listId is the caller-data id. For create or rename it is -1 or the list to
				// rename, for move and copy it is the source list, and for an import it is -1.
				long listId = getFragmentListId(f);
				int targetRequestCode = f.getTargetRequestCode();
				Log.d("SlideShowMasterFragment", name + " " + listId + " " + targetRequestCode);

				// Each request code arrives with the callerInfo the dialog was opened with. A move
				// carries list item ids, and a copy carries image ids.
				switch(targetRequestCode)
				{
					case RC_CREATE_OR_RENAME_ONLY:
						if (listId < 0) {
							create(name);
						} else {
							rename(listId, name);
						}
						break;
					case RC_MOVE_ITEMS:
					{
						long[] itemIds = callerInfo.getLongArray("itemIds");
						createAndMoveOrCopy(targetRequestCode, listId, name, itemIds);
						break;
					}
					case RC_COPY_ITEMS:
					{
						long[] imageIds = callerInfo.getLongArray("imageIds");
						createAndMoveOrCopy(targetRequestCode, listId, name, imageIds);
						break;
					}
					case RC_IMPORT_IMAGES:
					{
						createAndImport(name);
						break;
					}

					default:
						// Any other code means the dialog was opened by a path this delegate does
						// not handle.
						throw new IllegalStateException("unexpected targetRequestCode: " + targetRequestCode);
				}
			}
		}
		private void create(String name)
		{
			long newId = SlideShowContentProviderUtil.createSlideShow(getContext(), name);
			if (newId < 0) {
				toast(R.string.slideshow__toast_list_create_failed);
			}
		}
		private void rename(long listId, String name)
		{
			if (!SlideShowContentProviderUtil.renameSlideShow(getContext(), listId, name)) {
				toast(R.string.slideshow__toast_list_rename_failed);
			}
		}
		/**
		 * Creates the destination list first. If that fails, the pending action callback receives
		 * false and nothing is moved or copied.
		 */
		private void createAndMoveOrCopy(int requestCode, long fromListId, String name, long[] itemIds)
		{
			long toListId = SlideShowContentProviderUtil.createSlideShow(getContext(), name);
			if (toListId < 0) {
				toast(R.string.slideshow__toast_list_create_failed);
				invokeActionResultCallback(false);
			} else {
				switch (requestCode) {
					case RC_MOVE_ITEMS:
						// The callback runs before the failure toast. For 3 ids, the toast uses
						// the plural for 3.
						boolean moved = SlideShowContentProviderUtil.moveListItem(getContext(), fromListId, toListId, itemIds);
						invokeActionResultCallback(moved);
						if (!moved) {
							toast(getQuantityString(R.plurals.slideshow__toast_items_move_failed, itemIds.length));
						}
						break;
					case RC_COPY_ITEMS:
						// Copies by adding the image ids to the new list, leaving the source list
						// unchanged, then reports success.
						SlideShowContentProviderUtil.addListImage(getContext(), toListId, itemIds);
						invokeActionResultCallback(true);
						toast(getQuantityString(R.plurals.slideshow__toast_items_copy_completed, itemIds.length));
						break;
				}
			}
			
		}
		/**
		 * A failed create shows a toast and leaves the pending images in their fields.
		 */
		private void createAndImport(String name)
		{
			long listId = SlideShowContentProviderUtil.createSlideShow(getContext(), name);
			if (listId < 0) {
				toast(R.string.slideshow__toast_list_create_failed);
			} else {
				performPendingImport(listId);
			}
		}
	}
	@Override
	public DeleteConfirmDialogFragment.Delegate getDelegate(DeleteConfirmDialogFragment fragment)
	{
		if (deleteConfirmDelegate == null) {
			deleteConfirmDelegate = new DeleteConfirmDialogFragmentDelegate();
		}
		return deleteConfirmDelegate;
	}
	private class DeleteConfirmDialogFragmentDelegate implements DeleteConfirmDialogFragment.Delegate
	{
		@Override
		public void onDeleteConfirmed(DeleteConfirmDialogFragment f, Bundle callerInfo)
		{
			// The request code picks between deleting a whole list and deleting selected items of
			// one list. Both read the list id from caller data.
			switch(f.getTargetRequestCode())
			{
				case RC_DELETE_CONFIRM_LIST:
					long id = getFragmentListId(f);
					if (SlideShowContentProviderUtil.deleteSlideShow(getContext(), new long[]{id})) {
						toast(R.string.slideshow__toast_list_delete_completed);
						// Image GC is requested only after a successful delete.
						ImageGC.sharedInstance().requestGC(getContext());
					} else {
						toast(R.string.slideshow__toast_list_delete_failed);
					}
					break; 
				case RC_DELETE_CONFIRM_LIST_ITEMS:
					long listId = getFragmentListId(f);
					long[] itemIds = callerInfo.getLongArray("itemIds");
					boolean result = SlideShowContentProviderUtil.deleteListItem(getContext(), listId, itemIds);
					
					// The browser's pending callback gets the result before any GC request.
					invokeActionResultCallback(result);
					
					if (result) {
						ImageGC.sharedInstance().requestGC(getContext());
					}
					break;
			}
		}
	}
	private void setActionResultCallback(ActionResultCallback actionResultCallback)
	{
		this.actionResultCallback = actionResultCallback;
	}
	/**
	 * Clears the field before calling, so each stored callback fires at most once. A callback that
	 * starts another action can store a new one without it being cleared afterwards.
	 */
	private void invokeActionResultCallback(boolean result)
	{
		ActionResultCallback callback = actionResultCallback;
		actionResultCallback = null;
		if (callback != null) {
			callback.onFinishAction(result);
		}
	}
	@Override
	public SlideShowBrowserFragment.Delegate getDelegate(SlideShowBrowserFragment f)
	{
		if (browserFragmentDelegate == null) {
			browserFragmentDelegate = new SlideShowBrowserFragmentDelegate();
		}
		return browserFragmentDelegate;
	}
	private class SlideShowBrowserFragmentDelegate implements SlideShowBrowserFragment.Delegate
	{
		@Override
		public void onImageSelectionChanged(SlideShowBrowserFragment fragment, SlideShowImageInfo imageInfo, boolean selected, SparseBooleanArray selection)
		{
			
		}
		@Override
		public void performActionOnImages(SlideShowBrowserFragment fragment, Action action, List<SlideShowImageInfo> items, ActionResultCallback callback)
		{
			// An empty selection returns at once, with no dialog and no call to the callback.
			int n = items.size();
			if (n == 0) {
				return;
			}
			
			long[] itemIds = null;
			long[] imageIds = null;
			// Delete and move act on list entries, so they collect entry ids. Copy adds images to
			// another list, so it collects image ids. The unused array stays null and is skipped
			// in the loop.
			switch(action)
			{
				case Delete:
				case Move:
					itemIds = new long[n];
					break;
				case Copy:
					imageIds = new long[n];
					break;
			}
			for (int i = 0; i < n; i++) {
				SlideShowImageInfo e = items.get(i);
				if (itemIds != null) {
					itemIds[i] = e.id;
				}
				if (imageIds != null) {
					imageIds[i] = e.imageId;
				}
			}
			
			long listId = fragment.getListId();
			Bundle callerInfo = new Bundle();

			switch(action)
			{
				case Delete:
				{
					callerInfo.putLongArray("itemIds", itemIds);
					// Stored before the dialog opens. The delete confirm delegate hands the result
					// back through it.
					setActionResultCallback(callback);
					
					// n is both the plural quantity and its format argument, so 3 selected items
					// give the three-item message.
					CharSequence msg = getQuantityString(R.plurals.slideshow__delete_confirm_message_N_items, n, n);
					DeleteConfirmDialogFragment f = DeleteConfirmDialogFragment.newInstance(getContext(), msg, callerInfo);
					f = setupTargetFragment(f, RC_DELETE_CONFIRM_LIST_ITEMS, listId);
					f.show(getFragmentManager(), "confirm");
					break;
				}
				case Move:
				case Copy:
				{
					int rc;
					if(action == Action.Move) {
						rc = RC_MOVE_ITEMS;
						callerInfo.putLongArray("itemIds", itemIds);
					} else {
						rc = RC_COPY_ITEMS;
						callerInfo.putLongArray("imageIds", imageIds);
					}
					
					// Kept until onSelect or onReceiveName finishes the move or copy.
					setActionResultCallback(callback);
					
					// The current list is excluded from the destinations. If no other list exists,
					// the user names a new one.
					DialogFragment f = newDestinationDialogFragment(listId, callerInfo);
					f = setupTargetFragment(f, rc, listId); // use the current listId instead of actual id o the target list.
					f.show(getFragmentManager(), "destination");
					break;
				}
			}
		}
		@Override
		public void presentImagePickerToImport(SlideShowBrowserFragment fragment)
		{
			long listId = fragment.getListId();
			ImageImporterFragment slidShowImagePickerFragment = ImageImporterFragment.newInstance();
			// The long list id selects the caller-data overload, so imports go straight into the
			// browsed list.
			slidShowImagePickerFragment = setupTargetFragment(slidShowImagePickerFragment, listId);
			getDelegate().pushFragment(slidShowImagePickerFragment);
		}
		@Override
		public void startSlideShow(SlideShowBrowserFragment fragment, SlideShowImageInfo firstImage)
		{
			long listId = fragment.getListId();
			// Starts playback at the tapped image's position within this list.
			SlideShowShowFragment f = SlideShowShowFragment.newInstance(listId, firstImage.position);
			getDelegate().pushFragment(setupTargetFragment(f));
		}
	}
	@Override
	public DestinationSelectDialogFragment.Delegate getDelegate(DestinationSelectDialogFragment f)
	{
		if (destinationSelectDialogFragmentDelegate == null) {
			destinationSelectDialogFragmentDelegate = new DestinationSelectDialogFragmentDelegate();
		}
		return destinationSelectDialogFragmentDelegate;
	}
	private class DestinationSelectDialogFragmentDelegate implements DestinationSelectDialogFragment.Delegate
	{
		@Override
		public void onSelect(DestinationSelectDialogFragment fragment, long which, Bundle callerInfo)
		{
			// The caller-data list id is the source list for move and copy, and -1 for an import.
			long fromListId = getFragmentListId(fragment);
			// A non-negative value is the chosen list's id, and CREATE asks for a new list. Any
			// other negative value does nothing.
			if (which >= 0) {
				long toListId = which;
				int requestCode = fragment.getTargetRequestCode();
				switch(requestCode)
				{
					case RC_MOVE_ITEMS:
					{
						long[] ids = callerInfo.getLongArray("itemIds");
						boolean result = SlideShowContentProviderUtil.moveListItem(getContext(), fromListId, toListId, ids);
						invokeActionResultCallback(result);
						if (!result) {
							toast(getQuantityString(R.plurals.slideshow__toast_items_move_failed, ids.length));
						}
						break;
					}
					case RC_COPY_ITEMS:
					{
						long[] imageIds = callerInfo.getLongArray("imageIds");
						SlideShowContentProviderUtil.addListImage(getContext(), toListId, imageIds);
						// The copy is always reported to the browser as successful.
						invokeActionResultCallback(true);
						toast(getQuantityString(R.plurals.slideshow__toast_items_copy_completed, imageIds.length));
						break;
					}
					case RC_IMPORT_IMAGES:
						performPendingImport(toListId);
						break;
				}
			} else if (which == DestinationSelectDialogFragment.CREATE) {
				// the "new list" entry was chosen
				Fragment f = NameDialogFragment.newInstance(callerInfo);
				// The name dialog keeps the same request code and source list id, so onReceiveName
				// routes to createAndMoveOrCopy or createAndImport.
				f = setupTargetFragment(f, fragment.getTargetRequestCode(), fromListId);
				((NameDialogFragment)f).show(getFragmentManager(), "playlist");
			}
		}
		@Override
		public Cursor openCursor(DestinationSelectDialogFragment fragment, Bundle callerInfo)
		{
			long currentListId = getFragmentListId(fragment);
			return openDestionationSlideShowCursor(currentListId);
		}
		
	}
	public SlideShowIndexFragment newIndexFragmentForInitialFragment()
	{
		// Request code 0 and no caller data, since the index fragment needs no list id.
		return setupTargetFragment(SlideShowIndexFragment.newInstance(), 0);
	}
	
	public ImageImporterFragment newImagePickerFragmentForInitialFragment()
	{
		// The int literal picks the request-code overload, so -1 becomes the request code and no
		// list id is stored. getFragmentListId then yields -1, and the first import asks for a
		// destination list.
		return setupTargetFragment(ImageImporterFragment.newInstance(), -1);
	}
}
