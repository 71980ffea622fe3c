/*
 * Stacks pages produced by a PagerAdapter vertically, each at a multiple of a fixed page height,
 * and moves among them by drag, fling or programmatic jump. populate() keeps the adapter-backed
 * list of ItemInfo entries filled around the current index; it runs from measure, layout,
 * completeScroll and every index change, and onLayout then places each child at pageHeight times
 * its position. Touches past a threshold become drags that scroll within clamped bounds with edge
 * glows. On release determineTargetPage picks a page and starts the Scroller, computeScroll steps
 * it and completeScroll ends it and repopulates. setAdapter must receive page and screen heights
 * because every position calculation uses them.
 */
package com.zalvibex.prova.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.zalvibex.prova.R;
import com.zalvibex.prova.fragments.ExamPageFragment;

import java.util.ArrayList;

public class VerticalPager3 extends ViewGroup {

	private static final String TAG = "VerticalPager";
	/**
	 * With this true, populate, measure, layout, computeScroll and each touch step write log lines
	 * on every call.
	 */
	private static final boolean DEBUG = true;
	public static final boolean USE_CACHE = false;

	/**
	 * Read only by onInterceptTouchEvent, as the number of pixels of vertical movement from the
	 * last recorded Y before the pager takes the gesture from its children.
	 */
	public final float MIN_FLING_DISTANCE = 40;
	/**
	 * Header height in pixels, resolved while the view is constructed; added to the bottom drag
	 * bound and to the lower clamp in determineTargetPage, so the end of a page can scroll that
	 * much further up.
	 */
	private final int m_nLastGap = getResources().getDimensionPixelSize(
			R.dimen.header_height);

	/**
	 * Scroll states are stored by setScrollState; of these, SETTLING is the only one read, letting
	 * a touch catch an animating pager.
	 */
	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;

	public static final int SCROLL_STATE_SETTLING = 2;

	/**
	 * One entry per instantiated page, kept in ascending position order by populate, which inserts
	 * missing positions before the first higher entry and appends the rest at the end.
	 */
	private final ArrayList<ItemInfo> m_arrayItems = new ArrayList<ItemInfo>();

	private PagerAdapter m_pAdapter;
	private Scroller m_pScroller;

	/**
	 * While true, populate returns at once; set on ACTION_UP just before determineTargetPage and
	 * cleared by completeScroll, setAdapter and setCurrentItem.
	 */
	private boolean m_bPopulatePending;
	/**
	 * Pages kept on each side of the current one; with 1, at most three pages are instantiated.
	 */
	private int m_nOffscreenPageLimit = DEFAULT_OFFSCREEN_PAGES;
	private int m_nCurrentItemIndex;
	/**
	 * Second page treated as visible for focus, touch and accessibility: item + 1 when
	 * m_arrayItems holds more than item + 1 entries, otherwise the same as the current item.
	 */
	private int m_nCurrentItemIndex2;
	/**
	 * True only while populate runs from onMeasure or onLayout, so addView attaches
	 * adapter-created children without a new layout request and measures them at once.
	 */
	private boolean m_bInLayout;

	/**
	 * True from the start of a Scroller animation until completeScroll, which uses it to decide
	 * whether to abort the animation and snap.
	 */
	private boolean m_bScrolling;
	private boolean m_bScrollingCacheEnabled;

	private boolean m_bIsBeingDragged;
	/**
	 * Direction of the last non-zero drag step: true when the finger moved up and scrollY grew.
	 * ACTION_UP uses it to give the fling velocity its sign.
	 */
	private boolean m_bFinalDeltaY;
	/**
	 * True from attach until the first onLayout; setCurrentItem(int) jumps without animation while
	 * it holds.
	 */
	private boolean m_bFirstLayout = true;

	/**
	 * Child measure specs built in onMeasure (exact content width, exact page height) and reused
	 * by addView for children added during layout.
	 */
	private int m_nChildWidthMeasureSpec;
	private int m_nChildHeightMeasureSpec;

	public static final int DEFAULT_OFFSCREEN_PAGES = 1;
	/**
	 * Caps the duration chosen by smoothScrollTo; determineTargetPage uses its own fixed 500 ms
	 * instead.
	 */
	public static final int MAX_SETTLE_DURATION = 600; // ms
	public static final int MIN_DISTANCE_FOR_FLING = 25;

	private int m_nScrollState = SCROLL_STATE_IDLE;

	/**
	 * Pulled when a drag passes the absolute top or bottom bound, and released on ACTION_UP or
	 * ACTION_CANCEL.
	 */
	private EdgeEffectCompat mTopEdgeEffect;
	private EdgeEffectCompat mBottomEdgeEffect;

	private static final int INVALID_POINTER = -1;
	/**
	 * Pointer whose Y drives the drag; INVALID_POINTER outside a gesture.
	 */
	private int m_nActivePointerId = INVALID_POINTER;
	/**
	 * Y of the active pointer at the last processed step; each drag delta is measured against it.
	 */
	private float m_fLastMotionY;
	/**
	 * Upper limit handed to computeCurrentVelocity on release.
	 */
	private int m_nMaxFlingVelocity;

	/**
	 * Created lazily on the first tracked event and recycled by endDrag or by an intercepted up or
	 * cancel.
	 */
	private VelocityTracker mVelocityTracker;

	/**
	 * Visible screen height given to setAdapter; used so jumps and flings near the end can line up
	 * a page's bottom with the screen's bottom.
	 */
	private int m_nScreenY;

	/**
	 * Height of every page, at least the measured content height at setAdapter time; page n starts
	 * at n * m_nPageHeight.
	 */
	private int m_nPageHeight;

	/**
	 * The hosting context, cast in the constructors and notified by UpdateViews.
	 */
	private AnswerBoxListener callBack;

	public interface AnswerBoxListener {
		public void reopenAnswerBox();
	}

	public VerticalPager3(Context context) {
		super(context);
		// The context must implement AnswerBoxListener, or the cast throws ClassCastException.
		callBack = (AnswerBoxListener) context;
		initPager();
	}

	/**
	 * Same cast requirement on the context as the single-argument constructor.
	 */
	public VerticalPager3(Context context, AttributeSet attrs) {
		super(context, attrs);
		callBack = (AnswerBoxListener) context;
		initPager();
	}

	public void Clear() {

	}

	/**
	 * num is an index into m_arrayItems, not an adapter position; an index outside the list makes
	 * ArrayList.get throw IndexOutOfBoundsException.
	 */
	public Object GetItem(int num) {
		if (m_arrayItems != null) {
			ItemInfo ii = m_arrayItems.get(num);
			if (ii != null) {
				return ii.m_pObject;
			}
		}
		return null;
	}

	/**
	 * Tells the host to reopen its answer box, then asks the PageView of every hosted page
	 * fragment to lay out again and redraws the pager.
	 */
	public void UpdateViews() {
		callBack.reopenAnswerBox();
		if (m_arrayItems != null) {
			ItemInfo ii;
			int count = m_arrayItems.size();
			for (int i = 0; i < count; i++) {
				ii = m_arrayItems.get(i);
				if (ii != null && ii.m_pObject != null
						&& ii.m_pObject instanceof Fragment) {
					// Page objects that are Fragments are cast to ExamPageFragment to reach their
					// PageView.
					ExamPageFragment curFragment = (ExamPageFragment) ii.m_pObject;
					PageView pageView = curFragment.GetPageView();
					if (pageView != null) {
						pageView.requestLayout();
					}
				}
			}
			this.invalidate();
		}
	}

	/**
	 * Struct used for hosting the objects associated with a pager position
	 */

	static class ItemInfo {
		/**
		 * Set on all entries before a jump further than the offscreen limit, so populate keeps the
		 * old pages alive while the animation passes over them; completeScroll clears it and
		 * repopulates.
		 */
		boolean m_bScrolling;
		Object m_pObject;
		int m_nPosition;
	}

	/**
	 * Linear search asking the adapter which stored object owns the child; null when none does.
	 */
	ItemInfo infoForChild(View child) {
		ItemInfo pII;
		for (int i = 0; i < m_arrayItems.size(); i++) {
			pII = m_arrayItems.get(i);
			if (m_pAdapter.isViewFromObject(child, pII.m_pObject)) {
				return pII;
			}
		}
		return null;
	}

	/**
	 * Climbs from a descendant to the ancestor that is a direct child of this pager, then looks
	 * that one up; returns null if the chain ends before reaching the pager.
	 */
	ItemInfo infoForAnyChild(View child) {
		ViewParent parent;
		View pTempView = child;
		while ((parent = pTempView.getParent()) != this) {
			if (parent == null || !(parent instanceof View)) {
				return null;
			}
			pTempView = (View) parent;
		}
		return infoForChild(pTempView);
	}

	/**
	 * Ends any running animation first; abortAnimation moves the Scroller to its final position,
	 * so the value returned is where the scroll was heading.
	 */
	public int GetCurrentScrollY() {
		completeScroll();
		return getScrollY();
	}

	private void completeScroll() {
		// A running animation alone is reason to repopulate once it ends.
		boolean bNeedPopulate = m_bScrolling;
		if (bNeedPopulate) {
			// Done with scroll, no longer want to cache view drawing.
			setScrollingCacheEnabled(false);
			// After the abort the Scroller reports its final coordinates, so the scrollTo below
			// lands exactly on the target.
			m_pScroller.abortAnimation();
			int oldX = getScrollX();
			int oldY = getScrollY();
			int x = m_pScroller.getCurrX();
			int y = m_pScroller.getCurrY();
			if (oldX != x || oldY != y) {
				scrollTo(x, y);
			}
			setScrollState(SCROLL_STATE_IDLE);
		}

		m_bPopulatePending = false;
		m_bScrolling = false;

		// Entries held alive for a far jump are released here; the repopulate that follows may
		// then destroy them.
		for (int i = 0; i < m_arrayItems.size(); i++) {
			ItemInfo ii = m_arrayItems.get(i);
			if (ii.m_bScrolling) {
				bNeedPopulate = true;
				ii.m_bScrolling = false;
			}
		}
		if (bNeedPopulate) {
			populate();
		}
	}

	public void setAdapter(PagerAdapter adapter, int nPageHeight,
			int nScreenHeight) {
		// The page height is the larger of the measured content height and the value passed in;
		// before the first measure the measured height is 0, so the passed value wins, e.g. 0
		// versus 1200 gives 1200.
		int nHeight = getMeasuredHeight() - getPaddingTop()
				- getPaddingBottom();
		m_nPageHeight = nHeight > nPageHeight ? nHeight : nPageHeight;
		m_nScreenY = nScreenHeight;

		// The previous adapter's pages are destroyed inside one startUpdate/finishUpdate pair,
		// then the indices and scroll return to the top.
		if (m_pAdapter != null) {
			m_pAdapter.startUpdate(this);
			for (int i = 0; i < m_arrayItems.size(); i++) {
				ItemInfo ii = m_arrayItems.get(i);
				m_pAdapter.destroyItem(this, ii.m_nPosition, ii.m_pObject);
			}
			m_pAdapter.finishUpdate(this);
			m_arrayItems.clear();

			m_nCurrentItemIndex = 0;
			// The list was just cleared, so this always yields 0.
			m_nCurrentItemIndex2 = m_arrayItems.size() > 1 ? 1 : 0;
			scrollTo(0, 0);
		}

		m_pAdapter = adapter;

		if (m_pAdapter != null) {
			m_bPopulatePending = false;
			// State restored before any adapter existed is applied now, forcing the saved item
			// without animation.
			if (m_nRestoredCurrentItemIndex >= 0) {
				m_pAdapter.restoreState(m_pRestoredAdapterState,
						m_pRestoredClassLoader);
				setCurrentItemInternal(m_nRestoredCurrentItemIndex, false, true);
				m_nRestoredCurrentItemIndex = -1;
				m_pRestoredAdapterState = null;
				m_pRestoredClassLoader = null;
			} else {

				populate();
			}
		}
	}

	public PagerAdapter getAdapter() {
		return m_pAdapter;
	}

	/**
	 * Animates only once the first layout has happened.
	 */
	public void setCurrentItem(int item) {
		m_bPopulatePending = false;
		setCurrentItemInternal(item, !m_bFirstLayout, false);
	}

	public void setCurrentItem(int item, boolean smoothScroll) {
		m_bPopulatePending = false;
		setCurrentItemInternal(item, smoothScroll, false);
	}

	public int getCurrentItem() {
		return m_nCurrentItemIndex;
	}

	public int getCurrentItem2() {
		return m_nCurrentItemIndex2;
	}

	public boolean IsScrolling() {
		return m_bScrolling;
	}

	/**
	 * Passes velocity 0, so smoothScrollTo picks a duration from distance alone.
	 */
	void setCurrentItemInternal(int item, boolean smoothScroll, boolean always) {
		setCurrentItemInternal(item, smoothScroll, always, 0);
	}

	/**
	 * Scrolls to an absolute Y. The page is found by integer division, e.g. height 800 and offsetY
	 * 2000 give page 2; -100 also gives page 0, as Java division truncates toward zero, so a page
	 * below 0 needs offsetY of -800 or less.
	 */
	public void smoothJumpTo(int offsetY) {
		if (m_pAdapter == null || m_pAdapter.getCount() <= 0) {
			setScrollingCacheEnabled(false);
			return;
		}
		int item = offsetY / m_nPageHeight;

		// 如果看的是当前的整页 则直接跳到指定的位置 但必须有元素
		if (m_nCurrentItemIndex == item && m_arrayItems.size() != 0) {
			smoothScrollTo(0, offsetY);
			return;
		}

		if (item < 0) {
			item = 0;
			offsetY = 0;
		} else if (item >= m_pAdapter.getCount()) {
			item = m_pAdapter.getCount() - 1;
			// Past the end, the target lines the bottom of the last page up with the bottom of the
			// screen: 5 pages of 800 and a 1200 screen give 2800.
			offsetY = m_pAdapter.getCount() * m_nPageHeight - m_nScreenY;
		}
		final int pageLimit = m_nOffscreenPageLimit;
		// A jump beyond the offscreen range flags every current entry so populate keeps them until
		// the animation completes.
		if (item > (m_nCurrentItemIndex + pageLimit)
				|| item < (m_nCurrentItemIndex - pageLimit)) {
			for (int i = 0; i < m_arrayItems.size(); i++) {
				ItemInfo ii = m_arrayItems.get(i);
				ii.m_bScrolling = true;
			}
		}

		m_nCurrentItemIndex = item;
		m_nCurrentItemIndex2 = m_arrayItems.size() > (item + 1) ? item + 1
				: item;

		populate();
		smoothScrollTo(0, offsetY);
	}

	void setCurrentItemInternal(int item, boolean smoothScroll,
			boolean always, int velocity) {
		// Without an adapter or pages there is nothing to move to.
		if (m_pAdapter == null || m_pAdapter.getCount() <= 0) {
			setScrollingCacheEnabled(false);
			return;
		}
		// Reselecting the current item with pages present does nothing unless always forces it, as
		// restore does.
		if (!always && m_nCurrentItemIndex == item && m_arrayItems.size() != 0) {
			setScrollingCacheEnabled(false);
			return;
		}

		if (item < 0) {
			item = 0;
		} else if (item >= m_pAdapter.getCount()) {
			item = m_pAdapter.getCount() - 1;
		}
		final int pageLimit = m_nOffscreenPageLimit;
		if (item > (m_nCurrentItemIndex + pageLimit)
				|| item < (m_nCurrentItemIndex - pageLimit)) {
			for (int i = 0; i < m_arrayItems.size(); i++) {
				ItemInfo ii = m_arrayItems.get(i);
				ii.m_bScrolling = true;
			}
		}

		m_nCurrentItemIndex = item;
		m_nCurrentItemIndex2 = m_arrayItems.size() > (item + 1) ? item + 1
				: item;

		populate();

		// Target is the page's top, e.g. item 3 with height 800 gives 2400; the instant path first
		// ends any animation so the Scroller cannot pull the view back.
		int destY = item * m_nPageHeight;
		if (smoothScroll) {
			smoothScrollTo(0, destY, velocity);
		} else {
			completeScroll();
			scrollTo(0, destY);
		}
	}

	/**
	 * A negative index appends; otherwise the new entry is inserted before the one now at that
	 * list index.
	 */
	void addNewItem(int position, int index) {
		ItemInfo ii = new ItemInfo();
		ii.m_nPosition = position;
		ii.m_pObject = m_pAdapter.instantiateItem(this, position);
		if (index < 0) {
			m_arrayItems.add(ii);
		} else {
			m_arrayItems.add(index, ii);
		}
	}

	public void populate() {
		if (m_pAdapter == null)
			return;
		// Skipped while a fling settles; completeScroll clears the flag and repopulates.
		if (m_bPopulatePending) {
			if (DEBUG)
				Log.i(TAG, "populate is pending, skipping for now...");
			return;
		}
		// Bail now if we are waiting to be laid out. Populate will be
		// called again for us in onLayout.
		if (getWindowToken() == null) {
			return;
		}
		m_pAdapter.startUpdate(this);

		final int pageLimit = m_nOffscreenPageLimit;
		// Wanted range is the current page plus the offscreen limit on each side, clipped to the
		// adapter: current 4, limit 1, count 5 gives 3 to 4.
		final int startPos = Math.max(0, m_nCurrentItemIndex - pageLimit);
		final int N = m_pAdapter.getCount();
		final int endPos = Math.min(N - 1, m_nCurrentItemIndex + pageLimit);

		if (DEBUG)
			Log.v(TAG, "populating: startPos=" + startPos + " endPos=" + endPos);

		// Drop pages outside the range and fill the gaps inside it.
		int lastPos = -1;
		int i;
		for (i = 0; i < m_arrayItems.size(); i++) {
			ItemInfo ii = m_arrayItems.get(i);
			if ((ii.m_nPosition < startPos || ii.m_nPosition > endPos)
					&& !ii.m_bScrolling) {
				if (DEBUG)
					Log.i(TAG, "removing: " + ii.m_nPosition + " @ " + i);
				m_arrayItems.remove(i);
				// Removal shifts later entries down, so the index steps back to revisit the slot.
				i--;
				m_pAdapter.destroyItem(this, ii.m_nPosition, ii.m_pObject);
			} else if (lastPos < endPos && ii.m_nPosition > startPos) {
				// The next item is not adjacent to the last item we kept,
				// so the missing ones are inserted before it.
				lastPos++;
				// Gap filling never starts below the wanted range.
				if (lastPos < startPos) {
					lastPos = startPos;
				}
				while (lastPos <= endPos && lastPos < ii.m_nPosition) {
					if (DEBUG)
						Log.i(TAG, "inserting: " + lastPos + " @ " + i);
					addNewItem(lastPos, i);
					// Each insertion lands before the entry being examined, pushing it one slot
					// further.
					i++;
					lastPos++;
				}
			}
			lastPos = ii.m_nPosition;
		}

		// Position of the last kept page.
		lastPos = m_arrayItems.size() > 0 ? m_arrayItems.get(
				m_arrayItems.size() - 1).m_nPosition : -1;

		// Add any extra pages we need to at the end.
		if (lastPos < endPos) {
			// Appending starts just after the last kept position but not below the range: an empty
			// list with range 0 to 1 appends positions 0 and 1.
			lastPos++;
			lastPos = lastPos > startPos ? lastPos : startPos;
			while (lastPos <= endPos) {
				if (DEBUG)
					Log.i(TAG, "appending: " + lastPos);
				addNewItem(lastPos, -1);
				lastPos++;
			}
		}

		if (DEBUG) {
			Log.i(TAG, "Current page list:");
			for (i = 0; i < m_arrayItems.size(); i++) {
				Log.i(TAG, "#" + i + ": page " + m_arrayItems.get(i).m_nPosition);
			}
		}

		// Find the item for the current page.
		ItemInfo curItem = null;

		for (i = 0; i < m_arrayItems.size(); i++) {
			if (m_arrayItems.get(i).m_nPosition == m_nCurrentItemIndex) {
				curItem = m_arrayItems.get(i);
				break;
			}
		}

		// Tells the adapter which object is current; null when the current position has no entry.
		m_pAdapter.setPrimaryItem(this, m_nCurrentItemIndex,
				curItem != null ? curItem.m_pObject : null);

		m_pAdapter.finishUpdate(this);

		// Check to see if we have a valid focused item. We may not if
		// the adapter had switched out the data set out from
		// underneath us.
		if (hasFocus()) {
			View currentFocused = findFocus();
			ItemInfo ii = currentFocused != null ? infoForAnyChild(currentFocused)
					: null;
			// Focus moves only when the focused view belongs to neither visible page; the first
			// child of either page that accepts forward focus takes it.
			if (ii == null
					|| (ii.m_nPosition != m_nCurrentItemIndex && ii.m_nPosition != m_nCurrentItemIndex2)) {
				for (i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					ii = infoForChild(child);
					if (ii != null && (ii.m_nPosition == m_nCurrentItemIndex
							|| ii.m_nPosition == m_nCurrentItemIndex2)) {
						if (child.requestFocus(View.FOCUS_FORWARD)) {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Quintic ease-out, (t - 1)^5 + 1: fast start, slow finish; at t = 0.5 it already returns
	 * 0.96875.
	 */
	private final Interpolator s_pInterpolator = new Interpolator() {
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t * t * t + 1.0f;
		}
	};

	/**
	 * Saved view state carrying the current index and the adapter's own state; the class loader is
	 * not written, but the reading constructor records the one it was given.
	 */
	public static class SavedState extends BaseSavedState {
		int m_nPosition;
		Parcelable m_pAdapterState;
		ClassLoader m_pLoader;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(m_nPosition);
			out.writeParcelable(m_pAdapterState, flags);
		}

		@Override
		public String toString() {
			return "FragmentPager.SavedState{"
					+ Integer.toHexString(System.identityHashCode(this))
					+ " position=" + m_nPosition + "}";
		}

		SavedState(Parcel in, ClassLoader loader) {
			super(in);
			// Without a loader, this class's own loader is used to read the adapter state.
			if (loader == null) {
				loader = getClass().getClassLoader();
			}
			m_nPosition = in.readInt();
			m_pAdapterState = in.readParcelable(loader);
			m_pLoader = loader;
		}

		/**
		 * Built through ParcelableCompat so the class loader supplied when unparcelling reaches
		 * the constructor above.
		 */
		public static final Creator<SavedState> CREATOR = ParcelableCompat
				.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
					public SavedState createFromParcel(Parcel in,
							ClassLoader loader) {
						return new SavedState(in, loader);
					}

					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				});

	}

	/**
	 * State restored before an adapter was set, held until setAdapter applies it; -1 means nothing
	 * is waiting.
	 */
	private int m_nRestoredCurrentItemIndex = -1;
	private Parcelable m_pRestoredAdapterState = null;
	private ClassLoader m_pRestoredClassLoader = null;

	void initPager() {
		// FOCUS_AFTER_DESCENDANTS lets a page's children take focus before the pager itself.
		setWillNotDraw(false);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		setFocusable(true);
		final Context context = getContext();
		// The Scroller uses the quintic ease-out above for every animation.
		m_pScroller = new Scroller(context, s_pInterpolator);
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		configuration.getScaledMinimumFlingVelocity();
		m_nMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		mTopEdgeEffect = new EdgeEffectCompat(context);
		mBottomEdgeEffect = new EdgeEffectCompat(context);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Reattaching resets this, so setCurrentItem(int) jumps rather than animates until the
		// next layout.
		m_bFirstLayout = true;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState pSS = new SavedState(superState);
		pSS.m_nPosition = m_nCurrentItemIndex;
		if (m_pAdapter != null) {
			pSS.m_pAdapterState = m_pAdapter.saveState();
		}
		return pSS;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState pSS = (SavedState) state;
		super.onRestoreInstanceState(pSS.getSuperState());
		// With an adapter present the saved state applies now; otherwise it waits in the restored
		// fields for setAdapter.
		if (m_pAdapter != null) {
			m_pAdapter.restoreState(pSS.m_pAdapterState, pSS.m_pLoader);
			setCurrentItemInternal(pSS.m_nPosition, false, true);
		} else {
			m_nRestoredCurrentItemIndex = pSS.m_nPosition;
			m_pRestoredAdapterState = pSS.m_pAdapterState;
			m_pRestoredClassLoader = pSS.m_pLoader;
		}
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Params of any other type are swapped for this class's default, which fills the parent
		// both ways.
		if (!checkLayoutParams(params)) {
			params = generateLayoutParams(params);
		}
		// In onLayout, populate runs after children were measured, so a child added then must be
		// measured here or it would be laid out at zero size.
		if (m_bInLayout) {
			addViewInLayout(child, index, params);
			child.measure(m_nChildWidthMeasureSpec, m_nChildHeightMeasureSpec);
		} else {
			super.addView(child, index, params);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes whatever size the parent offers, with no minimum.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));

		final int measuredWidth = getMeasuredWidth() - getPaddingLeft()
				- getPaddingRight();
		m_nChildWidthMeasureSpec = MeasureSpec.makeMeasureSpec(measuredWidth,
				MeasureSpec.EXACTLY);
		// Every child gets the exact page height, whatever the pager's own height.
		m_nChildHeightMeasureSpec = MeasureSpec.makeMeasureSpec(m_nPageHeight,
				MeasureSpec.EXACTLY);

		// populate runs before the measure loop so adapter-created children are measured with the
		// rest.
		m_bInLayout = true;
		populate();
		m_bInLayout = false;

		final int size = getChildCount();
		for (int i = 0; i < size; ++i) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				if (DEBUG)
					Log.v(TAG, "Measuring #" + i + " " + child + ": "
							+ m_nChildWidthMeasureSpec);
				child.measure(m_nChildWidthMeasureSpec, m_nChildHeightMeasureSpec);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (h != oldh) {
			// Pages keep m_nPageHeight whatever this view's height, so the scroll keeps its page position.
			recomputeScrollPosition(m_nPageHeight, m_nPageHeight);
		}
	}

	/**
	 * Converts the scroll into page index plus fraction and rescales it: scroll 1200 at old height
	 * 800 is page 1.5, so at 1000 it becomes 1500; with equal heights nothing moves. A running
	 * animation is restarted from the new position with its remaining time.
	 */
	private void recomputeScrollPosition(int height, int oldHeight) {
		if (oldHeight > 0) {
			final int oldScrollPos = getScrollY();
			final int yPos = oldScrollPos / oldHeight;
			final float yOffset = (float) (oldScrollPos % oldHeight)
					/ oldHeight;
			final int newScrollPos = (int) ((yPos + yOffset) * height);
			scrollTo(getScrollX(), newScrollPos);
			if (!m_pScroller.isFinished()) {
				// We now return to your regularly scheduled scrolling,
				// already in progress.
				final int newDuration = m_pScroller.getDuration()
						- m_pScroller.timePassed();
				m_pScroller.startScroll(0, newScrollPos, 0, m_nCurrentItemIndex
						* height, newDuration);
			}
		} else {
			// With no old height, the scroll jumps straight to the top of the current page.
			int scrollPos = m_nCurrentItemIndex * height;
			if (scrollPos != getScrollY()) {
				completeScroll();
				scrollTo(getScrollX(), scrollPos);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Repopulates first so pages needed for the current index exist before positioning.
		m_bInLayout = true;
		populate();
		m_bInLayout = false;

		final int count = getChildCount();
		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();

		ItemInfo pII;
		for (int i = 0; i < count; ++i) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				pII = infoForChild(child);
				if (pII != null) {
					// Each page sits at its adapter position times the page height below the top
					// padding; children with no matching entry are not laid out.
					int pageTop = m_nPageHeight * pII.m_nPosition;
					int childLeft = paddingLeft;
					int childTop = paddingTop + pageTop;
					if (DEBUG)
						Log.v(TAG, "Positioning #" + i + " " + child + " f="
								+ pII.m_pObject + ":" + childLeft + ","
								+ childTop + " "
								+ child.getMeasuredWidth() + "x"
								+ child.getMeasuredHeight());
					child.layout(childLeft, childTop, childLeft
							+ child.getMeasuredWidth(), childTop
							+ child.getMeasuredHeight());
				}
			}
		}
		m_bFirstLayout = false;
	}

	/**
	 * Called by the framework while drawing; while the Scroller has more steps, each frame applies
	 * one and invalidates to get the next, and once finished completeScroll snaps, goes idle and
	 * repopulates if needed.
	 */
	public void computeScroll() {
		if (DEBUG)
			Log.i(TAG, "computeScroll: finished=" + m_pScroller.isFinished());

		if (!m_pScroller.isFinished() && m_pScroller.computeScrollOffset()) {
			if (DEBUG)
				Log.i(TAG, "computeScroll: still scrolling");
			int oldX = getScrollX();
			int oldY = getScrollY();
			int x = m_pScroller.getCurrX();
			int y = m_pScroller.getCurrY();

			if (oldX != x || oldY != y) {
				scrollTo(x, y);
			}

			invalidate();
			return;
		}

		// Done with scroll, clean up state.
		completeScroll();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true takes the gesture from the children; later events then go to
		// onTouchEvent.
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;

		// Always take care of the touch gesture being complete.
		if (action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_UP) {
			// Release the drag.
			if (DEBUG)
				Log.v(TAG, "Intercept done!");
			m_bIsBeingDragged = false;
			m_nActivePointerId = INVALID_POINTER;
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			return false;
		}

		// Once dragging, every event but a new down goes straight to onTouchEvent.
		if (action != MotionEvent.ACTION_DOWN) {
			if (m_bIsBeingDragged) {
				if (DEBUG)
					Log.v(TAG, "Intercept returning true!");
				return true;
			}
		}

		Log.d("test", "this is it");
		switch (action) {
		case MotionEvent.ACTION_MOVE: {
			// Without a valid active pointer the move is ignored.
			final int activePointerId = m_nActivePointerId;
			if (activePointerId == INVALID_POINTER) {
				break;
			}

			final int pointerIndex = MotionEventCompat.findPointerIndex(ev,
					activePointerId);
			final float y;
			try {
				y = MotionEventCompat.getY(ev, pointerIndex);
			} catch (IllegalArgumentException e) {
				Log.e("vertical_pager2",
						"interception touch move,illegalArguentException,pointer index:"
								+ pointerIndex + ",pointer id:"
								+ activePointerId);
				break;
			}

			final float yDiff = y - m_fLastMotionY;
			final float absDiff = Math.abs(yDiff);

			if (DEBUG)
				Log.v(TAG, "Moved y to " + y + " diff=" + absDiff);

			// With the threshold of 40, a move of 41 pixels from the down point starts a drag,
			// while 40 or less leaves the gesture with the child.
			if (absDiff > MIN_FLING_DISTANCE) {
				m_bIsBeingDragged = true;
				setScrollState(SCROLL_STATE_DRAGGING);
				m_fLastMotionY = y;
				setScrollingCacheEnabled(true);
			}

			break;
		}

		case MotionEvent.ACTION_DOWN: {
			/*
			 * Remember location of down touch. ACTION_DOWN always refers to
			 * pointer index 0.
			 */
			m_fLastMotionY = ev.getY();
			m_nActivePointerId = MotionEventCompat.getPointerId(ev, 0);

			/*
			 * If settling and the user touches the screen, initiate drag;
			 * otherwise don't.
			 */
			if (m_nScrollState == SCROLL_STATE_SETTLING) {
				// Let the user 'catch' the pager as it animates.
				m_bIsBeingDragged = true;
				setScrollState(SCROLL_STATE_DRAGGING);
			} else {
				// A touch while not settling ends any animation so the pager stands still under
				// the finger.
				completeScroll();
				m_bIsBeingDragged = false;
			}

			if (DEBUG)
				Log.v(TAG, "Down at " + m_fLastMotionY + " mIsBeingDragged="
						+ m_bIsBeingDragged);
			break;
		}

		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			break;
		}

		// Events are tracked here only until the drag starts; onTouchEvent adds the later ones.
		if (!m_bIsBeingDragged) {
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
			}
			mVelocityTracker.addMovement(ev);
		}
		return m_bIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Down events touching a screen edge are refused.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
			return false;
		}

		if (m_pAdapter == null || m_pAdapter.getCount() == 0) {
			// Nothing to present or scroll; nothing to touch.
			return false;
		}

		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		final int action = ev.getAction();
		boolean needsInvalidate = false;
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			if (DEBUG)
				Log.v(TAG, "normal action down! m_bIsBeingDragged="
						+ m_bIsBeingDragged);
			/*
			 * If being flinged and user touches, stop the fling.
			 */
			completeScroll();

			// Remember where the motion event started
			m_fLastMotionY = ev.getY();
			m_nActivePointerId = MotionEventCompat.getPointerId(ev, 0);
			// A down without a usable pointer id is not consumed.
			if (m_nActivePointerId == INVALID_POINTER) {
				return false;
			}

			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (DEBUG)
				Log.v(TAG, "normal action move! m_bIsBeingDragged="
						+ m_bIsBeingDragged);
			final int activePointerIndex = MotionEventCompat.findPointerIndex(
					ev, m_nActivePointerId);
			final float y;
			try {
				y = MotionEventCompat.getY(ev, activePointerIndex);
			} catch (IllegalArgumentException e) {
				Log.e("vertical_pager2",
						"touch move,illegalArguentException,pointer index:"
								+ activePointerIndex + ",pointer id:"
								+ m_nActivePointerId);
				break;
			}
			// Positive when the finger moves up, which raises scrollY.
			float diff = m_fLastMotionY - y;
			// A move arriving here without a drag (for instance a touch no child consumed) starts
			// one; the delta is zeroed so this first step does not jump.
			if (!m_bIsBeingDragged) {
				if (DEBUG)
					Log.v(TAG, "Moved y to " + y + " diff=" + diff
							+ " point index:" + activePointerIndex);
				m_bIsBeingDragged = true;

				setScrollState(SCROLL_STATE_DRAGGING);
				setScrollingCacheEnabled(true);
				diff = 0;
			}

			if (m_bIsBeingDragged) {
				// Scroll to follow the motion event

				// Treat a NaN or infinite diff as no movement.
				if (Float.isNaN(diff)) {
					diff = 0;
				} else if (Float.isInfinite(diff)) {
					diff = 0;
				}

				// Calculate the new scroll position
				m_fLastMotionY = y;

				float oldScrollY = getScrollY();
				float scrollY = oldScrollY + diff;
				if (diff > 0) {
					m_bFinalDeltaY = true;
				} else if (diff < 0) {
					m_bFinalDeltaY = false;
				}

				final int height = m_nPageHeight;
				final int lastItemIndex = m_pAdapter.getCount() - 1;
				// Drag is clamped to the pages around the current one: current 2, limit 1, height
				// 800, 5 pages, measured height 700, gap 100 gives top 800 and bottom 3 * 800 +
				// 100 + 100 = 2600.
				float topBound = Math.max(0, (m_nCurrentItemIndex - m_nOffscreenPageLimit)
						* height);
				int lastOffset = 0;
				if(this.getMeasuredHeight() < m_nPageHeight) {
					lastOffset = m_nPageHeight - this.getMeasuredHeight();
				}
				float bottomBound = Math.min(m_nCurrentItemIndex + m_nOffscreenPageLimit,
						lastItemIndex)
						* height + lastOffset + m_nLastGap;
				
				 float realScrollY;
				 if(scrollY < topBound) {
				 // The top glow only shows at the absolute top; the pull is the overshoot as a
				 // fraction of a page.
				 if (topBound == 0) {
				 float over = -scrollY;
				 needsInvalidate |= mTopEdgeEffect.onPull(over / height);
				 }
				 realScrollY = topBound;
				 m_fLastMotionY += realScrollY - (int) realScrollY;
				 } else if(scrollY > bottomBound) {
				 // The bottom glow only shows when the bound is the true end of the last page, not
				 // an intermediate limit.
				 if (bottomBound == lastItemIndex * height + lastOffset + m_nLastGap) {
				 float over = scrollY - bottomBound;
				 needsInvalidate |= mBottomEdgeEffect.onPull(over / height);
				 }
				 realScrollY = bottomBound;
				 m_fLastMotionY += realScrollY - (int) realScrollY;
				 } else {
				 realScrollY = scrollY;
				 }

				scrollTo(getScrollX(), (int) realScrollY);
			}
			break;
		}
		case MotionEvent.ACTION_UP:
			if (m_bIsBeingDragged) {
				final VelocityTracker veloTracker = mVelocityTracker;
				veloTracker.computeCurrentVelocity(1000,
						m_nMaxFlingVelocity);
				// Velocity of the active pointer in pixels per second, capped at the maximum fling
				// velocity.
				int initialVelocity = (int) VelocityTrackerCompat
						.getYVelocity(veloTracker, m_nActivePointerId);
				// Sign the velocity by the direction of the last drag step.
				if (m_bFinalDeltaY) {
					if (initialVelocity > 0) {
						initialVelocity = -initialVelocity;
					}
				} else {
					if (initialVelocity < 0) {
						initialVelocity = -initialVelocity;
					}
				}
				// Set before the settle starts so populate calls during it are skipped until
				// completeScroll clears the flag.
				m_bPopulatePending = true;
				// A negative velocity moves the target further down: -1500 becomes -500 inside,
				// putting the target 500 pixels below the current scroll.
				determineTargetPage(initialVelocity);
				m_nActivePointerId = INVALID_POINTER;
				endDrag();
				needsInvalidate = mTopEdgeEffect.onRelease();
				needsInvalidate |= mBottomEdgeEffect.onRelease();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (m_bIsBeingDragged) {
				m_nActivePointerId = INVALID_POINTER;
				endDrag();
				needsInvalidate = mTopEdgeEffect.onRelease();
				needsInvalidate |= mBottomEdgeEffect.onRelease();
			}
			break;
		// A new finger becomes the active pointer and its Y the new reference.
		case MotionEventCompat.ACTION_POINTER_DOWN: {
			final int index = MotionEventCompat.getActionIndex(ev);
			float nTempY = 0;
			try {
				nTempY = MotionEventCompat.getY(ev, index);
			} catch (IllegalArgumentException e) {
				Log.e("vertical_pager2",
						"touch pointer down,illegalArguentException,action index:"
								+ index);
				break;
			}
			m_fLastMotionY = nTempY;
			m_nActivePointerId = MotionEventCompat.getPointerId(ev, index);
			break;
		}
		case MotionEventCompat.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			// onSecondaryPointerUp may have switched the active pointer, so its Y is read again to
			// avoid a jump on the next move.
			int pointerIndex = MotionEventCompat.findPointerIndex(ev,
					m_nActivePointerId);
			try {
				m_fLastMotionY = MotionEventCompat.getY(ev, pointerIndex);
			} catch (IllegalArgumentException e) {
				Log.e("vertical_pager2",
						"pointer up,illegalArguentException,action index:"
								+ pointerIndex);
				break;
			}
			break;
		}
		if (needsInvalidate) {
			invalidate();
		}
		// After the early checks every event is consumed, so the pager keeps the whole gesture.
		return true;
	}

	/**
	 * Only records the flag; nothing else changes here.
	 */
	private void setScrollingCacheEnabled(boolean enabled) {
		if (m_bScrollingCacheEnabled != enabled) {
			m_bScrollingCacheEnabled = enabled;
		}
	}

	/**
	 * When the lifting finger was the active one, the other of indices 0 and 1 takes over, and the
	 * velocity history is cleared because it belongs to the old pointer.
	 */
	private void onSecondaryPointerUp(MotionEvent ev) {
		final int pointerIndex = MotionEventCompat
				.getActionIndex(ev);
		final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
		if (pointerId == m_nActivePointerId) {
			// This was our active pointer going up. Choose a new
			// active pointer and adjust accordingly.
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			try {
				m_fLastMotionY = MotionEventCompat.getY(ev, newPointerIndex);
			} catch (IllegalArgumentException e) {
				Log.e("vertical_pager2",
						"pointer up,illegalArguentException,action index:"
								+ newPointerIndex);
			}
			m_nActivePointerId = MotionEventCompat.getPointerId(ev,
					newPointerIndex);
			if (mVelocityTracker != null) {
				mVelocityTracker.clear();
			}
		}
	}

	private void endDrag() {
		m_bIsBeingDragged = false;

		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/**
	 * Only stores the state; no listener is notified.
	 */
	private void setScrollState(int newState) {
		m_nScrollState = newState;
	}

	void smoothScrollTo(int x, int y) {
		smoothScrollTo(x, y, 0);
	}

	/**
	 * Maps a 0 to 1 distance ratio to a sine around zero, from about -0.233 at 0 to 0.233 at 1, so
	 * the effective distance stays between roughly 0.77 and 1.23 half pages.
	 */
	static float distanceInfluenceForSnapDuration(float f) {
		f -= 0.5f; // center the values about 0.
		f *= 0.3f * Math.PI / 2.0f;
		return (float) Math.sin(f);
	}

	void smoothScrollTo(int x, int y, int velocity) {
		// With no children there is nothing to animate.
		if (getChildCount() == 0) {
			// Nothing to do.
			setScrollingCacheEnabled(false);
			return;
		}
		int sx = getScrollX();
		int sy = getScrollY();
		int dx = x - sx;
		int dy = y - sy;
		// Already at the target: finish any animation and go idle.
		if (dx == 0 && dy == 0) {
			completeScroll();
			setScrollState(SCROLL_STATE_IDLE);
			return;
		}

		setScrollingCacheEnabled(true);
		m_bScrolling = true;
		setScrollState(SCROLL_STATE_SETTLING);

		final int height = m_nPageHeight;
		final int halfHeight = height / 2;
		final float distanceRatio = Math.min(1f, 1.0f * Math.abs(dy) / height);
		final float distance = halfHeight + halfHeight
				* distanceInfluenceForSnapDuration(distanceRatio);

		velocity = Math.abs(velocity);
		int duration;
		// With velocity, duration is four times the time to cover the effective distance: height
		// 800 and dy 800 give a distance near 493, and 2000 px/s gives 4 * 247 = 988 ms, capped to
		// 600. Without velocity it is 100 ms per page plus 100: dy 800 gives 200.
		if (velocity > 0) {
			duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
		} else {
			final float pageDelta = (float) Math.abs(dy) / height;
			duration = (int) (100 * (pageDelta + 1));
		}

		duration = Math.min(duration, MAX_SETTLE_DURATION);

		m_pScroller.startScroll(sx, sy, dx, dy, duration);
		invalidate();
	}

	private void determineTargetPage(int nVelocity) {
		final int NextPageHeight = m_nPageHeight;
		// A third of the velocity, capped above at one page, shifts the landing point; negative
		// values are not capped.
		nVelocity = nVelocity / 3;
		nVelocity = nVelocity > NextPageHeight ? NextPageHeight : nVelocity;
		final int lastY = getScrollY() - nVelocity;
		int targetPage = lastY / NextPageHeight;

		// The page moves on when the screen reaches past the end of the landing page: height 800,
		// screen 1200, lastY 1000 leaves 600 below, less than 1200, so page 1 becomes 2.
		if (m_nScreenY > NextPageHeight - lastY % NextPageHeight) {
			targetPage++;
		}

		// 处理最后一页的情况
		final int lastItem = m_pAdapter.getCount() - 1;
		targetPage = targetPage > lastItem ? lastItem : targetPage;

		final int tempLastY = lastY;
		// Landing is clamped between the top of the previous page (not below 0) and where the page
		// after the target ends at the screen bottom plus the gap; continuing the example with gap
		// 100, limits 800 and 1300 keep 1000.
		int topJust = (targetPage - 1) * NextPageHeight;
		topJust = Math.max(0, topJust);
		int downJust = (targetPage + 1) * NextPageHeight - m_nScreenY
				+ m_nLastGap;

		// Clamp the scroll target around the target page.
		int targetY;
		if (tempLastY < topJust) {
			targetY = topJust;
		} else if (tempLastY > downJust) {
			targetY = downJust;
		} else {
			targetY = lastY;
		}

		// A target beyond the offscreen range keeps all current entries alive during the
		// animation.
		if (targetPage > m_nCurrentItemIndex + m_nOffscreenPageLimit
				|| targetPage < m_nCurrentItemIndex - m_nOffscreenPageLimit) {
			for (int i = 0; i < m_arrayItems.size(); i++) {
				ItemInfo ii = m_arrayItems.get(i);
				ii.m_bScrolling = true;
			}
		}

		m_nCurrentItemIndex = targetPage;

		m_nCurrentItemIndex2 = m_arrayItems.size() > (targetPage + 1) ? targetPage + 1
				: targetPage;

		setScrollingCacheEnabled(true);
		m_bScrolling = true;
		setScrollState(SCROLL_STATE_SETTLING);

		// The Handler posts to the thread running this method, the touch-handling UI thread;
		// completeScroll runs after 500 ms, the same length as the animation, in addition to
		// computeScroll's own finish.
		Handler pHandler = new Handler();
		m_pScroller.startScroll(getScrollX(), getScrollY(), 0, targetY
				- getScrollY(), 500);
		invalidate();
		class ScrollCallback implements Runnable {
			public void run() {
				completeScroll();
			}
		}
		pHandler.postDelayed(new ScrollCallback(), 500);
	}

	@Override
	public void addFocusables(ArrayList<View> views, int direction,
			int focusableMode) {
		// Count taken before the children add theirs, to tell below whether any of them did.
		final int focusableCount = views.size();

		final int descendantFocusability = getDescendantFocusability();

		if (descendantFocusability != FOCUS_BLOCK_DESCENDANTS) {
			for (int i = 0; i < getChildCount(); i++) {
				final View child = getChildAt(i);
				if (child.getVisibility() == VISIBLE) {
					ItemInfo ii = infoForChild(child);
					if (ii != null
							&& (ii.m_nPosition == m_nCurrentItemIndex || ii.m_nPosition == m_nCurrentItemIndex2)) {
						child.addFocusables(views, direction, focusableMode);
					}
				}
			}
		}

		// we add ourselves (if focusable) in all cases except for when we are
		// FOCUS_AFTER_DESCENDANTS and there are some descendants focusable.
		// this is
		// to avoid the focus search finding layouts when a more precise search
		// among the focusable children would be more
		// interesting.
		if (descendantFocusability != FOCUS_AFTER_DESCENDANTS
				||
				// No focusable descendants
				(focusableCount == views.size())) {
			// Note that we can't call the superclass here, because it will
			// add all views in. So we need to do the same thing
			// View does.
			if (!isFocusable()) {
				return;
			}
			if ((focusableMode & FOCUSABLES_TOUCH_MODE) == FOCUSABLES_TOUCH_MODE
					&& isInTouchMode() && !isFocusableInTouchMode()) {
				return;
			}
			views.add(this);
		}
	}

	/**
	 * We only want the current pages that are being shown to be touchable.
	 */
	@Override
	public void addTouchables(ArrayList<View> views) {
		// Note that we don't call super.addTouchables(), which means that
		// we don't call View.addTouchables(). This is okay because
		// child views are
		// already TouchMode aware and thus the Pager can
		// treat them as if it were one.

		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == VISIBLE) {
				ItemInfo ii = infoForChild(child);
				if (ii != null
						&& (ii.m_nPosition == m_nCurrentItemIndex || ii.m_nPosition == m_nCurrentItemIndex2)) {
					child.addTouchables(views);
				}
			}
		}
	}

	/**
	 * We only want the current pages that are being shown to be focusable.
	 */
	@Override
	protected boolean onRequestFocusInDescendants(int direction,
			Rect previouslyFocusedRect) {
		// Scans children first to last when the direction carries the FOCUS_FORWARD bit, otherwise
		// last to first; only the two visible pages may take focus.
		int index;
		int increment;
		int end;
		int count = getChildCount();
		if ((direction & FOCUS_FORWARD) != 0) {
			index = 0;
			increment = 1;
			end = count;
		} else {
			index = count - 1;
			increment = -1;
			end = -1;
		}
		for (int i = index; i != end; i += increment) {
			View child = getChildAt(i);
			if (child.getVisibility() == VISIBLE) {
				ItemInfo ii = infoForChild(child);
				if (ii != null
						&& (ii.m_nPosition == m_nCurrentItemIndex || ii.m_nPosition == m_nCurrentItemIndex2)) {
					if (child.requestFocus(direction, previouslyFocusedRect)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		// Only the current pages populate the event.
		{
			final int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				final View child = getChildAt(i);
				if (child.getVisibility() == VISIBLE) {
					ItemInfo ii = infoForChild(child);
					if (ii != null
							&& (ii.m_nPosition == m_nCurrentItemIndex || ii.m_nPosition == m_nCurrentItemIndex2)
							&& child.dispatchPopulateAccessibilityEvent(event)) {
						return true;
					}
				}
			}

			return false;

		}
	}

	/**
	 * Default params fill the pager in both directions.
	 */
	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams();
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(
			ViewGroup.LayoutParams p) {
		// Replacement params keep nothing from the ones passed in.
		return generateDefaultLayoutParams();
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Only this class's LayoutParams pass, so addView converts all others.
		return p instanceof LayoutParams && super.checkLayoutParams(p);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	/**
	 * The single attribute read from XML, at index 0.
	 */
	private static final int[] LAYOUT_ATTRS = new int[] { android.R.attr.layout_gravity };

	/**
	 * Layout information associated with each child view.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * How this child view should be laid out.
		 */
		public int gravity;

		public LayoutParams() {
			super(MATCH_PARENT, MATCH_PARENT);
		}

		/**
		 * Reads layout_gravity from XML, with NO_GRAVITY when absent.
		 */
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			final TypedArray a = c.obtainStyledAttributes(attrs, LAYOUT_ATTRS);
			this.gravity = a.getInteger(0, Gravity.NO_GRAVITY);
			a.recycle();
		}
	}
}
