/*
 * Shows adapter-supplied pages stacked top to bottom, each given the same fixed height, and
 * scrolls through them by touch or by code. A list of live page records holds the current page and
 * its neighbours within the offscreen limit; populate() creates and destroys adapter items to
 * match that window whenever the current index changes or a layout pass runs. Drags move the
 * scroll position inside bounds taken from that window, and on release determineTargetPage() picks
 * a target and starts a Scroller animation that computeScroll() advances frame by frame.
 * completeScroll() ends an animation, releases pages held during a long jump and repopulates.
 * setAdapter() must run with a page height and screen height before scrolling works, since most
 * offsets are multiples of the page height.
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

/**
 * Content of every child is laid out at a vertical offset of page height times adapter position,
 * and the view scrolls its own content rather than moving children.
 */
public class VerticalPager2 extends ViewGroup {
    private static final String TAG = "VerticalPager";
    /**
     * With this set to true, populate, measure, layout and touch handling all write verbose log
     * lines.
     */
    private final static boolean DEBUG = true; 

/**
 * Single-method callback contract; the field below can hold an implementation.
 */
public   interface     AnswerBoxListener {
      public   void     reopenAnswerBox();
}

private AnswerBoxListener callBack;

public void 	Clear() {
	
}

/**
 * Looks up by index into the live page list, not by adapter position, so index 0 is the topmost
 * page currently instantiated. An index outside the list makes ArrayList.get throw
 * IndexOutOfBoundsException.
 */
public   Object     GetItem(    int     nIndex      )
{
    Object      pObject     =   null;

    if( m_arrayItems    !=  null )
    {
        ItemInfo            pII     =   m_arrayItems.get( nIndex );

        if( pII != null )
        {
            pObject     =   pII.m_pObject;
        }
    }

    return pObject;
}

/**
 * Asks the page view of each live fragment to lay itself out again, then redraws this pager. Every
 * Fragment held in the list must be an ExamPageFragment, or the cast throws ClassCastException.
 */
public   void       UpdateViews( )
{

    if( m_arrayItems    !=  null )
    {
        for(   int     nI  =   0;  nI  <   m_arrayItems.size();  ++nI )
        {
            ItemInfo            pII     =   m_arrayItems.get( nI );

            if((    pII !=  null )
            &&  (   pII.m_pObject   !=  null )
            &&  (   pII.m_pObject   instanceof  Fragment  ))
            {
                ExamPageFragment    pFragment   =   (ExamPageFragment) pII.m_pObject;

                PageView            pView       =   pFragment.GetPageView();

                if( pView   !=  null )
                {
                    pView.requestLayout();
                }
            }
        }

        invalidate();
    }

   
}

    /**
     * Both constructors run the same setup; the attribute set is only passed to the superclass.
     */
    public VerticalPager2(Context pContext) {
        super(pContext);

        initPager(  );
    }
    public VerticalPager2(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);

        initPager(  );
    }

    /**
     * Field initializers such as the interpolator have already run when this is called from a
     * constructor, so the Scroller receives a non-null interpolator.
     */
    void  initPager(  )
    {
        // Clears the will-not-draw flag that ViewGroup sets by default, so this view's own draw
        // pass runs.
        setWillNotDraw(false);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);
        
        final Context pContext = getContext();
        // All animated scrolling, from smoothScrollTo and determineTargetPage, goes through this
        // one Scroller.
        m_pScroller = new Scroller(pContext, s_pInterpolator);
        final ViewConfiguration pConfiguration = ViewConfiguration.get(pContext);
        pConfiguration.getScaledMinimumFlingVelocity();
        // Caps the velocity that the drag release computes, in pixels per second.
        m_nMaxFlingVelocity = pConfiguration.getScaledMaximumFlingVelocity();
        m_pTopEdgeEffect = new EdgeEffectCompat(pContext);
        m_pBottomEdgeEffect = new EdgeEffectCompat(pContext);

    }

    @Override
    protected void  dispatchDraw(   Canvas      canvas     ) {
           super.dispatchDraw(canvas);

    }

    /**
     * One record per instantiated page: the object the adapter returned, its adapter position, and
     * a flag that stops populate() from destroying it while a long jump is animating.
     */
    static class ItemInfo
    {
    	public ItemInfo()
    	{
    	
    	}
    	 Object  m_pObject;
     int     m_nPosition;
     boolean m_bScrolling;

    }

    /**
     * Maps t in 0..1 to (t-1)^5 + 1, so it starts fast and eases out; for example t = 0.5 gives 1
     * - 0.03125 = 0.96875, meaning almost the whole distance is covered by the halfway time.
     */
    private final Interpolator s_pInterpolator = new Interpolator() {
          @Override
          public float getInterpolation(float t) {
              t -= 1.0f;
              return t * t * t * t * t + 1.0f;
          }
      };

      /**
       * populate() keeps these records ordered by ascending adapter position, and its gap-filling
       * step depends on that order.
       */
      private final     ArrayList<ItemInfo>     m_arrayItems            =   new ArrayList<ItemInfo>(  );

    /**
     * Adapter position of the current page; it sets the populate window, the drag bounds and the
     * default scroll destination.
     */
    private int                                 m_nCurrentItemIndex;
    /**
     * Set to current + 1 when the live list has more than current + 1 entries, otherwise equal to
     * current; focus, touchables and accessibility accept children from either page.
     */
    private int                                 m_nCurrentItemIndex2;
    /**
     * A value of -1 means no restored state is waiting; onRestoreInstanceState fills these three
     * when no adapter is set yet, and setAdapter consumes and clears them.
     */
    private int                                 m_nRestoredCurrentItemIndex         =   -1;
    private Parcelable                          m_pRestoredAdapterState             =   null;
    private ClassLoader                         m_pRestoredClassLoader              =   null;
    private Scroller                            m_pScroller;
    /**
     * Computed in onMeasure and reused by addView to measure a page that is added during a layout
     * pass.
     */
    private int                                 m_nChildWidthMeasureSpec;
    private int                                 m_nChildHeightMeasureSpec;
    /**
     * True only while populate() runs from onMeasure or onLayout, so addView can add without
     * requesting another layout.
     */
    private boolean                             m_bInLayout;
    /**
     * Marks that an animated scroll was started; completeScroll() aborts the Scroller only when
     * this is set.
     */
    private boolean                             m_bScrolling;
    /**
     * Reset on attach and cleared at the end of onLayout; setCurrentItem(int) animates only once a
     * layout has happened.
     */
    private boolean                             m_bFirstLayout               =   true;

    /**
     * With a limit of 1, populate() keeps at most three pages: current - 1, current and current +
     * 1.
     */
    private                 int                 m_nOffscreenPageLimit                       =   1;
    public    static final  int                 DEFAULT_OFFSCREEN_PAGES     =   1;

    /**
     * Height every child is measured to and the stride between page tops; it can exceed this
     * view's own height.
     */
    private int                     m_nPageHeight;

    /**
     * Indicates that the pager is in an idle, settled state. The current page is fully in view and
     * no animation is in progress.
     */
    public static final int SCROLL_STATE_IDLE = 0;

    /**
     * Indicates that the pager is currently being dragged by the user.
     */
    public static final int SCROLL_STATE_DRAGGING = 1;

    /**
     * Indicates that the pager is in the process of settling to a final position.
     */
    public static final int SCROLL_STATE_SETTLING = 2;

    /**
     * Upper bound on the duration chosen by smoothScrollTo; determineTargetPage uses its own fixed
     * 500 ms.
     */
    public static final int MAX_SETTLE_DURATION = 600; // ms

    public static final int MIN_DISTANCE_FOR_FLING = 25;

    public static final boolean USE_CACHE = false;

    // vertical distance a move must exceed before the pager intercepts it
    public final float MIN_FLING_DISTANCE = 40.0f;

    /**
     * Tears down all items of any previous adapter, stores the page and screen heights, then
     * either applies saved state or populates around the current index.
     */
    public void setAdapter(PagerAdapter adapter, int nPageHeight, int nScreenY) {
    	// Before the first measure pass the measured height is 0, so the given page height is used
    	// as is; afterwards the page height is at least the content height, e.g. measured 1000,
    	// padding 0, nPageHeight 800 gives 1000.
    	int nHeight = getMeasuredHeight() - this.getPaddingTop() - this.getPaddingBottom();
    	m_nPageHeight =nPageHeight> nHeight?nPageHeight: nHeight;
    	// Screen height used when aligning the bottom of the last page and when choosing a target
    	// page.
    	m_nScreenY = nScreenY;
    	if (m_pAdapter != null) {
            // Old items are destroyed inside a startUpdate/finishUpdate pair so the adapter can
            // batch the removals.
            m_pAdapter.startUpdate(this);
            for (int i=0; i<m_arrayItems.size(); i++) {
                    ItemInfo ii = m_arrayItems.get(i);
                    m_pAdapter.destroyItem(this, ii.m_nPosition, ii.m_pObject);
            }
            m_pAdapter.finishUpdate(this);
            m_arrayItems.clear();
            
              m_nCurrentItemIndex= 0;
              // The list was cleared just above, so this always yields 0.
              m_nCurrentItemIndex2 = m_arrayItems.size()>1? 1:0;
              scrollTo(0, 0);
      }
      m_pAdapter = adapter;
      if (m_pAdapter != null) {
              // Clears any pending flag left by a drag so the populate below is not skipped.
              m_bPopulatePending = false;
              if (m_nRestoredCurrentItemIndex >= 0) {
                      m_pAdapter.restoreState(m_pRestoredAdapterState, m_pRestoredClassLoader);
                      // bAlways forces the restore even when the saved index equals the current
                      // one, so the scroll position is set.
                      setCurrentItemInternal(  m_nRestoredCurrentItemIndex, false, true);
                      m_nRestoredCurrentItemIndex = -1;
                      m_pRestoredAdapterState = null;
                      m_pRestoredClassLoader = null;
              } else {
                      // populate() returns early while the view has no window token, so pages may
                      // first appear only at the next measure or layout.
                      populate();
              }
      }
}

    public PagerAdapter getAdapter() {
        return m_pAdapter;
    }

    public void setCurrentItem(int nItemIndex) {
        m_bPopulatePending = false;
            // Before the first layout the jump is instant; afterwards it animates.
            setCurrentItemInternal(nItemIndex, !m_bFirstLayout, false);
    }

    public void setCurrentItem(int nItemIndex, boolean bSmoothScroll) {
        m_bPopulatePending = false;
        setCurrentItemInternal(nItemIndex, bSmoothScroll, false);
    }

    public int getCurrentItem() {
        return m_nCurrentItemIndex;
    }
    
    public int getCurrentItem2() {
        return m_nCurrentItemIndex2;
    }
    public boolean IsScrolling() 
    {
    	return m_bScrolling;
    }

    /**
     * Passes zero velocity, so smoothScrollTo picks a duration from distance alone.
     */
    void setCurrentItemInternal(int nItemIndex, boolean bSmoothScroll, boolean bAlways) {
        setCurrentItemInternal(nItemIndex, bSmoothScroll, bAlways, 0);
    }
   
    /**
     * Takes a pixel offset rather than a page index and derives the page by integer division, e.g.
     * page height 1000 and y 2500 give page 2. A page height of 0 makes the division throw
     * ArithmeticException, so setAdapter must have run first.
     */
    public void smoothJumpTo(int nToPositionY)
    {
    	// populate the pages around the target position, then smooth scroll there
    int nTempToPositionY = nToPositionY;
    if (m_pAdapter == null || m_pAdapter.getCount() <= 0 ) 
    {
    	           setScrollingCacheEnabled(false);
    	   return;
    }
    // Division truncates toward zero, so y = -500 gives page 0 and only values at or below minus
    // one page height reach the negative clamp.
    final int     nItem   =   nTempToPositionY / this.m_nPageHeight;

    // Staying within the current page needs no repopulation; the scroll alone is animated.
    if( ( m_nCurrentItemIndex    ==  nItem   ) && (m_arrayItems.size() != 0))
    {
        //it is just a same position 
    	smoothScrollTo(0, nTempToPositionY);
       return;
    }
    
    int nItemIndex = nItem;
    {
        if (nItemIndex < 0) {
        	nItemIndex = 0;
        	nTempToPositionY =0;
        } else if (nItemIndex >= m_pAdapter.getCount()) {
        	nItemIndex = m_pAdapter.getCount() - 1;
        	// Past the last page, the target aligns the bottom of the last page with the screen
        	// bottom, e.g. 5 pages of 1000 and a screen height of 800 give 4200.
        	nTempToPositionY = m_pAdapter.getCount() * m_nPageHeight - m_nScreenY;
        }
        	final  int     nPageLimit  =   m_nOffscreenPageLimit;
            // A jump beyond the offscreen window would otherwise destroy the pages still on screen
            // at the first populate; flagging them keeps them until completeScroll releases them.
            if( ( nItemIndex    >   ( m_nCurrentItemIndex   +   nPageLimit   ))
            ||  ( nItemIndex    <   ( m_nCurrentItemIndex   -   nPageLimit   )))
            {
                for(   int     nI  =   0;  nI < m_arrayItems.size(); ++nI )
                {
                        ItemInfo        pII     =   m_arrayItems.get( nI);

                        pII.m_bScrolling    =   true;
                }
            }

            m_nCurrentItemIndex    =   nItemIndex;
            m_nCurrentItemIndex2 = m_arrayItems.size()> nItemIndex+1? nItemIndex+1:nItemIndex;

            // Populating before the scroll starts means the target pages exist when the animation
            // reaches them.
            populate(  );
		smoothScrollTo(0, nTempToPositionY);
    }
    }

    /**
     * Clamps the index to the adapter range, repopulates around it, then scrolls to the page top,
     * e.g. index 3 with page height 1000 goes to 3000. With no adapter or an empty one nothing
     * changes.
     */
    void setCurrentItemInternal(int nItemIndex, boolean bSmoothScroll, boolean bAlways, int nVelocity) {
        if (m_pAdapter == null || m_pAdapter.getCount() <= 0) {
                setScrollingCacheEnabled(false);
                return;
        }
        // Without bAlways, asking for the page already shown, while pages exist, does nothing.
        if (!bAlways && m_nCurrentItemIndex == nItemIndex && (m_arrayItems.size() != 0)) {
                setScrollingCacheEnabled(false);
                return;
        }

        if (nItemIndex < 0) {
                nItemIndex = 0;
        } else if (nItemIndex >= m_pAdapter.getCount()) {
                nItemIndex = m_pAdapter.getCount() -1;
        }
        final int nPageLimit = m_nOffscreenPageLimit;
        // Jumping more than the offscreen limit keeps every current page alive until the animation
        // ends, for the reason given below.
        if (nItemIndex > (m_nCurrentItemIndex + nPageLimit) || nItemIndex < (m_nCurrentItemIndex - nPageLimit)) {
                // We are doing a jump by more than one page.  To avoid
                // glitches, we want to keep all current pages in the view
                // until the scroll ends.
                for (int i=0; i<m_arrayItems.size(); i++) {
                        m_arrayItems.get(i).m_bScrolling = true;
                }
        }

        m_nCurrentItemIndex = nItemIndex;
        m_nCurrentItemIndex2 = m_arrayItems.size()> nItemIndex+1? nItemIndex+1:nItemIndex;
        populate();

        final int     nDestY     = m_nPageHeight * nItemIndex;

        if( bSmoothScroll )
        {
        	  smoothScrollTo(0, nDestY, nVelocity);
        }
        else
        {
                // Any running animation is finished first so it cannot overwrite the direct jump
                // on the next frame.
                completeScroll();
                scrollTo(0, nDestY);
        }
    }

    private void setScrollingCacheEnabled(boolean bEnabled) {
        if (m_bScrollingCacheEnabled != bEnabled) {
                m_bScrollingCacheEnabled = bEnabled;
        }
    }
    void smoothScrollTo(int nX, int nY) {
        smoothScrollTo(nX, nY, 0);
}
    /**
     * Maps a 0..1 distance ratio to sin((v - 0.5) * 0.15 * pi): v = 0 gives about -0.233, v = 0.5
     * gives 0 and v = 1 gives about 0.233, so longer moves get a slightly longer effective
     * distance.
     */
    static float distanceInfluenceForSnapDuration(float fValue) {
        fValue -= 0.5f; // center the values about 0.
        fValue *= 0.3f * (float)Math.PI / 2.0f;
        return (float)Math.sin(fValue);
}
    /**
     * Only records the state; intercept logic reads it to detect an ongoing settle.
     */
    private void setScrollState(int newState) {
        m_nScrollState = newState;
    }

     /**
      * With a velocity, duration is 4 * round(1000 * distance / velocity), e.g. page height 1000,
      * dY 1000 gives distance about 616.7, and velocity 2000 gives 4 * 308 = 1232, capped to 600
      * ms. Without one it is (pages moved + 1) * 100, e.g. dY 2500 gives 350 ms.
      */
     void smoothScrollTo(int nX, int nY, int nVelocity) {
         if (getChildCount() == 0) {
                 // Nothing to do.
                 setScrollingCacheEnabled(false);
                 return;
         }
         int nSX = getScrollX();
         int nSY = getScrollY();
         int nDX = nX - nSX;
         int nDY = nY - nSY;
         // A zero distance still runs completeScroll so any held pages are released and the state
         // returns to idle.
         if (nDX == 0 && nDY == 0) {
                 completeScroll();
                 setScrollState(SCROLL_STATE_IDLE);
                 return;
         }

         setScrollingCacheEnabled(true);
         m_bScrolling = true;
         setScrollState(SCROLL_STATE_SETTLING);

         final int height = m_nPageHeight;
         final int halfHeight = height / 2;
         final float distanceRatio = Math.min(1f, 1.0f * Math.abs(nDY) / height);
         final float distance = halfHeight + halfHeight * distanceInfluenceForSnapDuration(distanceRatio);

         int nDuration = 0;
         nVelocity = Math.abs(nVelocity);
         if (nVelocity > 0) {
             nDuration = 4 * Math.round(1000 * Math.abs(distance / nVelocity));
         } else {
             final float pageDelta = (float) Math.abs(nDY) / height;
             nDuration = (int) ((pageDelta + 1) * 100);
         }
         nDuration = Math.min(nDuration, MAX_SETTLE_DURATION);

         m_pScroller.startScroll(nSX, nSY, nDX, nDY, nDuration);
         // Invalidating makes the framework call computeScroll, which advances the Scroller each
         // frame.
         invalidate();
 }
    /**
     * A negative index appends at the end of the list; otherwise the record is inserted at that
     * list index, which populate uses to fill gaps in position order.
     */
    void addNewItem(int nPosition, int nIndex) {
            ItemInfo ii = new ItemInfo();
            ii.m_nPosition = nPosition;
            ii.m_pObject = m_pAdapter.instantiateItem(this, nPosition);
            if (nIndex < 0) {
                    m_arrayItems.add(ii);
            } else {
                    m_arrayItems.add(nIndex, ii);
            }
    }

    /**
     * Linear search that asks the adapter whether the child belongs to each record's object;
     * returns null for views not created by the adapter. The adapter must be set.
     */
    ItemInfo infoForChild(View pChild) {
            for (int i=0; i<m_arrayItems.size(); i++) {
                    ItemInfo ii = m_arrayItems.get(i);
                    if (m_pAdapter.isViewFromObject(pChild, ii.m_pObject)) {
                            return ii;
                    }
            }
            return null;
    }

    /**
     * Walks up from any descendant to the direct child of this pager and looks that child up;
     * returns null when the chain ends at a parent that is null or not a View.
     */
    ItemInfo infoForAnyChild(View pChild) {
            ViewParent parent;
            while ((parent=pChild.getParent()) != this) {
                    if (parent == null || !(parent instanceof View)) {
                            return null;
                    }
                    pChild = (View)parent;
            }
            return infoForChild(pChild);
    }

    /**
     * Finishes any running animation first, so the value returned is the settled position, not an
     * intermediate frame.
     */
    public   int   GetCurrentScrollY(   ) {
    	this.completeScroll();
            return getScrollY();
    }
    /**
     * Scroller.abortAnimation moves the Scroller to its final position, so the scrollTo below
     * jumps straight to the destination. Items flagged during a long jump are then released, and
     * populate runs if anything was animating or held.
     */
    private void completeScroll() {
        boolean bNeedPopulate = m_bScrolling;
        if (bNeedPopulate) {
                // Done with scroll, no longer want to cache view drawing.
                setScrollingCacheEnabled(false);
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
        // Clearing the pending flag set by a drag release lets the following populate actually
        // run.
        m_bPopulatePending = false;
        m_bScrolling = false;
        for (int i=0; i<m_arrayItems.size(); i++) {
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
    /**
     * Does nothing without an adapter, while a drag release is settling, or before the view is
     * attached to a window. Otherwise it makes the live list cover max(0, current - limit) through
     * min(count - 1, current + limit), e.g. current 4 of 5 pages gives 3..4; an empty adapter
     * gives an end of -1, so nothing is added.
     */
    public void populate() {
            if (m_pAdapter == null) {
                    return;
            }
            if (m_bPopulatePending) {
                    Log.i(TAG, "populate is pending, skipping for now...");
                    return;
            }
            if (getWindowToken() == null) {
                    return;
            }
            m_pAdapter.startUpdate(this);

            final int     nPageLimit  =   m_nOffscreenPageLimit;
            final  int   nStartPos    =    Math.max( 0,    m_nCurrentItemIndex   -   nPageLimit  );
            final int   nCount      =   m_pAdapter.getCount();
            final  int   nEndPos      =    Math.min(   nCount  -   1,  m_nCurrentItemIndex  +   nPageLimit );

            if (DEBUG) Log.v(TAG, "populating: startPos=" + nStartPos + " endPos=" + nEndPos);

            // Add and remove pages in the existing list.
            int lastPos = -1;
            // Walks the ordered list once, removing records outside the window and inserting
            // missing positions in front of a kept record, e.g. a list [2] with window 1..3 gets 1
            // inserted here and 3 appended below, giving [1, 2, 3].
            for (int i=0; i<m_arrayItems.size(); i++) {
                    ItemInfo ii = m_arrayItems.get(i);
                    // Records held for a long jump survive even when outside the window.
                    if ((ii.m_nPosition < nStartPos || ii.m_nPosition > nEndPos) && !ii.m_bScrolling) {
                            if (DEBUG) Log.i(TAG, "removing: " + ii.m_nPosition + " @ " + i);
                            m_arrayItems.remove(i);
                            // Stepping the index back keeps the element that shifted into this
                            // slot from being skipped.
                            i--;
                            m_pAdapter.destroyItem(this, ii.m_nPosition, ii.m_pObject);
                    } else if (lastPos < nEndPos && ii.m_nPosition > nStartPos) {
                            // The next item is outside of our range, but we have a gap
                            // between it and the last item where we have the range that
                            // we want to surround...  so we'll insert up to the range.
                            // First is easy: top of the current gap is the start of the
                            // new range.
                            lastPos++;
                            if (lastPos < nStartPos) {
                                    lastPos = nStartPos;
                            }
                            // Insert the range up to the end of the range or up to
                            // but not including the item, whichever comes first.
                            while (lastPos <= nEndPos && lastPos < ii.m_nPosition) {
                                    if (DEBUG) Log.i(TAG, "inserting: " + lastPos + " @ " + i);
                                    addNewItem(lastPos, i);
                                    lastPos++;
                                    // The current record moved forward by one slot for each
                                    // insert, so the index follows it.
                                    i++;
                            }
                    }
                    lastPos = ii.m_nPosition;
            }

            // Add any new pages we need at the end.
            lastPos = (m_arrayItems.size()>0) ? (m_arrayItems.get(m_arrayItems.size()-1)).m_nPosition : -1;
            if (lastPos < nEndPos) {
                    lastPos++;
                    lastPos = (lastPos > nStartPos) ? lastPos : nStartPos;
                    for (; lastPos<=nEndPos; lastPos++) {
                            if (DEBUG) Log.i(TAG, "appending: " + lastPos);
                            addNewItem(lastPos, -1);
                    }
            }

            if (DEBUG) {
                    Log.i(TAG, "Current page list:");
                    for (int i=0; i<m_arrayItems.size(); i++) {
                            Log.i(TAG, "#" + i + ": page " + (m_arrayItems.get(i)).m_nPosition);
                    }
            }
            ItemInfo curItem = null;
            for (int i=0; i<m_arrayItems.size(); i++) {
                    if ((m_arrayItems.get(i)).m_nPosition == m_nCurrentItemIndex) {
                            curItem = m_arrayItems.get(i);
                            break;
                    }
            }

            // The adapter is told which object is current, or null when the current position has
            // no live record.
            m_pAdapter.setPrimaryItem(this, m_nCurrentItemIndex, curItem != null ? curItem.m_pObject : null);
            m_pAdapter.finishUpdate(this);

            // Check to see if we have a valid current item.
            if (hasFocus()) {
                    View currentFocused = findFocus();
                    ItemInfo ii = currentFocused != null ? infoForAnyChild(currentFocused) : null;
                    if (ii == null || (ii.m_nPosition != m_nCurrentItemIndex && ii.m_nPosition != m_nCurrentItemIndex2)) {
                            for (int i=0; i<getChildCount(); i++) {
                                    View child = getChildAt(i);
                                    ii = infoForChild(child);
                                    if (ii != null && (ii.m_nPosition == m_nCurrentItemIndex || ii.m_nPosition == m_nCurrentItemIndex2)
                                                     && child.requestFocus(View.FOCUS_FORWARD)) {
                                            break;
                                    }
                            }
                    }
            }
    }

    /**
     * Persists the current index and the adapter's own state; writeToParcel and the Parcel
     * constructor must read and write the same fields in the same order.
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
                // The class loader is not written; on reading it is the one supplied to the
                // creator, or this class's loader when none was supplied.
                out.writeParcelable(m_pAdapterState, flags);
        }

        @Override
        public String toString() {
                return "FragmentPager.SavedState{"
                        + Integer.toHexString(System.identityHashCode(this))
                        + " position=" + m_nPosition + "}";
        }

        /**
         * ParcelableCompat supplies a class loader to the reading constructor, which needs one to
         * read the nested adapter state.
         */
        public static final Creator<SavedState> CREATOR
                = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
                @Override
                public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                        return new SavedState(in, loader);
                }
                @Override
                public SavedState[] newArray(int size) {
                        return new SavedState[size];
                }
        });

        SavedState(Parcel in, ClassLoader loader) {
                super(in);
                if (loader == null) {
                        loader = getClass().getClassLoader();
                }
                m_nPosition = in.readInt();
                m_pAdapterState = in.readParcelable(loader);
                m_pLoader = loader;
        }
    }
    /**
     * The adapter state is saved only when an adapter is set; otherwise it stays null.
     */
    public  Parcelable onSaveInstanceState() {
    	 Parcelable superState = super.onSaveInstanceState();
           SavedState ss = new SavedState(superState);
        ss.m_nPosition= m_nCurrentItemIndex;
        if (m_pAdapter != null) {
                ss.m_pAdapterState = m_pAdapter.saveState();
        }
        return ss;
}
    /**
     * With an adapter already set the state is applied at once and the index is forced; otherwise
     * it is kept until setAdapter runs.
     */
    public void onRestoreInstanceState( Parcelable state) {
            if (!(state instanceof SavedState)) {
                    super.onRestoreInstanceState(state);
                    return;
            }

            SavedState ss = (SavedState)state;
            super.onRestoreInstanceState(ss.getSuperState());

            if (m_pAdapter != null) {
                    m_pAdapter.restoreState(ss.m_pAdapterState, ss.m_pLoader);
                    setCurrentItemInternal(ss.m_nPosition, false, true);
            } else {
            	 m_nRestoredCurrentItemIndex = ss.m_nPosition;
                 m_pRestoredAdapterState = ss.m_pAdapterState;
                 m_pRestoredClassLoader = ss.m_pLoader;
            }
    }

    /**
     * Foreign layout params are replaced by this class's defaults, so every page is added with
     * MATCH_PARENT in both directions.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
    	ViewGroup.LayoutParams pLP  =   params;
        if (!checkLayoutParams(params)) {
            // replace foreign layout params with our own
            pLP   =   generateLayoutParams(params);
        }
        if (m_bInLayout) {
                // Adding in layout skips the layout request, and measuring right away gives the
                // page a size within the current pass.
                addViewInLayout(child, index, pLP);
                child.measure(m_nChildWidthMeasureSpec, m_nChildHeightMeasureSpec);
        } else {
                super.addView(child, index, pLP);
        }
}

    @Override
    protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // After each attach the next setCurrentItem(int) jumps instead of animating until a
            // layout has run.
            m_bFirstLayout = true;
    }

    @Override
    protected void onMeasure(int nWidthMeasureSpec, int nHeightMeasureSpec) {
            // For simple implementation, our internal size is always 0.
            // We depend on the container to specify the layout size of
            // our view.  We can't really know what it is since we will be
            // adding and removing different arbitrary views and do not
            // want the layout to change as this happens.
            setMeasuredDimension(getDefaultSize(0, nWidthMeasureSpec),
                            getDefaultSize(0, nHeightMeasureSpec));

            // Children are exactly the inner width and exactly the page height, whatever this
            // view's own height, e.g. a 1080 x 1700 view with page height 2000 and no padding
            // measures children at 1080 x 2000.
            final int nChildWidthSize = getMeasuredWidth() - this.getPaddingLeft() - this.getPaddingRight();
            final int nChildHeightSize = m_nPageHeight;

            m_nChildWidthMeasureSpec = MeasureSpec.makeMeasureSpec(nChildWidthSize, MeasureSpec.EXACTLY);
            m_nChildHeightMeasureSpec = MeasureSpec.makeMeasureSpec(nChildHeightSize, MeasureSpec.EXACTLY);
            // Make sure all children have been properly measured.
            m_bInLayout = true;
            // Populating here means pages created for the current window are added and measured
            // within this pass.
            populate();
            m_bInLayout = false;
            final int nSize = getChildCount();
            for (int i = 0; i < nSize; ++i) {
                    final View child = getChildAt(i);
                    if (child.getVisibility() != GONE) {
                            if (DEBUG) Log.v(TAG, "Measuring #" + i + " " + child
                                            + ": " + m_nChildWidthMeasureSpec);
                            child.measure(m_nChildWidthMeasureSpec, m_nChildHeightMeasureSpec);
                    }
            }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // Make sure scroll position is set correctly.
            if (h != oldh) {
                    // Pages keep m_nPageHeight whatever this view's height, so the scroll keeps its page position.
                    recomputeScrollPosition(m_nPageHeight, m_nPageHeight);
            }
    }

    /**
     * Keeps the same page and fractional offset when the page height changes, e.g. scroll 2300
     * with old height 1000 is page 2 plus 0.3, which becomes 1840 with a new height of 800. The
     * caller passes equal heights, which leaves 2300 unchanged.
     */
    private void recomputeScrollPosition(int nHeight, int nOldHeight) {
            final int nPageHeight = nHeight;
            if (nOldHeight > 0) {
                    final int nOldScrollPos =getScrollY();
                    final int nOldScrollItem = nOldScrollPos / nOldHeight;
                    final float nScrollOffset = (float) (nOldScrollPos % nOldHeight) / nOldHeight;
                    final int nScrollPos = (int) ((nOldScrollItem +nScrollOffset ) * nPageHeight);
                    scrollTo(getScrollX(), nScrollPos);
                    // A running animation is restarted from the adjusted position with the time it
                    // still had left.
                    if (!m_pScroller.isFinished()) {
                            // We now return to your regularly scheduled scroll, already in progress.
                            final int nNewDuration = m_pScroller.getDuration() - m_pScroller.timePassed();
                            m_pScroller.startScroll(0, nScrollPos, 0, m_nCurrentItemIndex * nPageHeight, nNewDuration);
                    }
            } else {
                    // With no previous height the scroll simply snaps to the top of the current
                    // page.
                    final int nScrollPos = m_nCurrentItemIndex * nPageHeight;
                    if (nScrollPos != getScrollY()) {
                            completeScroll();
                            scrollTo(getScrollX(), nScrollPos);
                    }
            }
    }
    /**
     * Places each adapter page at its absolute offset, e.g. position 3, page height 1000 and top
     * padding 20 give a top of 3020; children with no matching record are not positioned.
     */
    @Override
    protected void onLayout(boolean bChanged, int nLeft, int nTop, int nRight, int nBottom) {
            m_bInLayout = true;
            // Populating here lets pages for the current window be added before positioning.
            populate();
            m_bInLayout = false;

            final int nCount = getChildCount();
            final int nPaddingLeft =this.getPaddingLeft();
            final int nPaddingTop=this.getPaddingTop()  ;

            for (int i=0; i<nCount; ++i) {
                    final View child = getChildAt(i);
                    if (child.getVisibility() != GONE) {
                            final ItemInfo ii = infoForChild(child);
                            if (ii != null) {
                            	
                                    final int nToff = m_nPageHeight * ii.m_nPosition;
                                    final int nChildLeft = nPaddingLeft;
                                    final int nChildTop = nPaddingTop  + nToff;
                                    if (DEBUG) Log.v(TAG, "Positioning #" + i + " " + child + " f=" + ii.m_pObject
                                                    + ":" + nChildLeft + "," + nChildTop
                                                    + " " + child.getMeasuredWidth() + "x" + child.getMeasuredHeight());
                                    child.layout(nChildLeft, nChildTop, nChildLeft + child.getMeasuredWidth(),
                                                    nChildTop  + child.getMeasuredHeight()  );
                            }
                    }
            }
            m_bFirstLayout = false;
    }

    /**
     * Called by the framework while drawing; while the Scroller is still running it applies the
     * current offset and invalidates again to get another frame, and once finished it ends the
     * scroll through completeScroll.
     */
    @Override
    public void computeScroll() {
        Log.i(TAG, "computeScroll: finished=" + m_pScroller.isFinished());
        if (!m_pScroller.isFinished() && m_pScroller.computeScrollOffset()) {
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
        completeScroll();
}

    /**
     * Id of the pointer whose y drives dragging; -1 means no pointer is being tracked.
     */
    private int                     m_nActivePointerId = INVALID_POINTER;
    private static final int         INVALID_POINTER         =   -1;
    private boolean                 m_bIsBeingDragged;
    
    /**
     * Returns true to take the gesture from the pages once vertical movement from the down point
     * exceeds MIN_FLING_DISTANCE, e.g. down at 500 and a move to 545 gives 45 > 40. Up and cancel
     * reset tracking, and a down during a settle grabs the gesture at once.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent pEV) {

          final       int             nAction     =  pEV.getAction( ) & MotionEvent.ACTION_MASK;

        if( (    nAction ==  MotionEvent.ACTION_CANCEL   )
        ||  (   nAction ==  MotionEvent.ACTION_UP       ))
        {
            Log.v("VerticalPager", "Intercept done!");
            m_bIsBeingDragged   =   false;
            m_nActivePointerId  =   INVALID_POINTER;
            if( m_pVelocityTracker  !=  null )
            {
                m_pVelocityTracker.recycle();
                m_pVelocityTracker  =   null;
            }
            return false;
        }

        /*
        * Shortcut to prevent ACTION_MOVE from having to do anything if the user has scrolled
        * past the desired panel boundary.
        */
        if( (   nAction !=  MotionEvent.ACTION_DOWN )
        &&  ( m_bIsBeingDragged    ))
        {
            Log.v("VerticalPager", "Intercept returning true!");
            return true;
        }
        Log.d("test", "this is it");
                switch (nAction) {
                case MotionEventCompat.ACTION_POINTER_DOWN:
                	break;
                case MotionEvent.ACTION_DOWN:
                        /*
                         * Remember location of down touch. ACTION_DOWN always refers to pointer
                         * index 0.
                         */
                        m_fLastMotionY = pEV.getY( );
                        m_nActivePointerId = MotionEventCompat.getPointerId(pEV, 0);

                        // Touching while a settle animation runs is treated as catching the page,
                        // so the drag starts without a threshold.
                        if (m_nScrollState == SCROLL_STATE_SETTLING) {
                                m_bIsBeingDragged = true;
                                setScrollState(SCROLL_STATE_DRAGGING);
                        } else {
                                // Otherwise any finished or idle scroll is wrapped up so pages
                                // held for a jump are released.
                                completeScroll();
                                m_bIsBeingDragged = false;
                        }
                        if (DEBUG) Log.v(TAG, "Down at " + m_fLastMotionY
                                        + " mIsBeingDragged=" + m_bIsBeingDragged);
                        break;

                case MotionEvent.ACTION_MOVE:
                        /*
                         * mIsBeingDragged == false, otherwise the shortcut would have caught it. Check
                         * whether the user has moved far enough from his original down touch.
                         */

                        /*
                        * Locally do absolute value. m_fLastMotionY is set to the y value
                        * of the down event.
                        */
                       final int pointerId = m_nActivePointerId;
                       if( pointerId   ==  INVALID_POINTER )
                       {
                           break;
                       }

                        // findPointerIndex returns -1 for an id not in this event, and the catch
                        // below turns the resulting exception into a skipped event.
                        final int     nActivePointerIndex     =   MotionEventCompat.findPointerIndex(pEV, pointerId);
                        final   float   y;
                        try
                        {
                         y = MotionEventCompat.getY(pEV, nActivePointerIndex);
                        }
                        catch(   IllegalArgumentException  e )
                        {
                       	 Log.e( "vertical_pager2", "interception touch move,illegalArguentException,pointer index:" + nActivePointerIndex + ",pointer id:" + pointerId );
                       	 break;
                        }
                        final float diffY = Math.abs( y - m_fLastMotionY );
                        if (DEBUG) Log.v(TAG, "Moved y to " + y + " diff=" + diffY);
                        

                        if (     diffY > MIN_FLING_DISTANCE ) {
                                m_bIsBeingDragged = true;
                                setScrollState(SCROLL_STATE_DRAGGING);
                                // The reference point moves to where the drag began, so the first
                                // scroll step in onTouchEvent starts from here.
                                m_fLastMotionY = y;
                                setScrollingCacheEnabled(true);
                        }       
                        break;

                case MotionEvent.ACTION_POINTER_UP:
                        onSecondaryPointerUp(pEV);
                	break;
        }

        // Movement is tracked only while not dragging here; once dragging, onTouchEvent feeds the
        // tracker.
        if (!m_bIsBeingDragged) {
            if (m_pVelocityTracker == null) {
                m_pVelocityTracker = VelocityTracker.obtain();
            }
            m_pVelocityTracker.addMovement(pEV);
        }

        return m_bIsBeingDragged;
    }

    private VelocityTracker m_pVelocityTracker;
    private int           m_nMaxFlingVelocity;
    private       int             m_nScrollState;

    
    /**
     * Refuses down events that carry edge flags and all events while the adapter is missing or
     * empty; any other event is consumed.
     */
    @Override
     public boolean onTouchEvent(MotionEvent pEV)
    {
        if( (    pEV.getAction()    ==  MotionEvent.ACTION_DOWN )
        &&  (   pEV.getEdgeFlags()  !=  0   ))
        {
            //no touch from edge
            return  false;
        }

        if( (  m_pAdapter   ==  null )
        ||  ( m_pAdapter.getCount() ==  0   ))
        {
            return  false;
        }

        if( m_pVelocityTracker == null )
        {
            m_pVelocityTracker  =   VelocityTracker.obtain();
        }
        m_pVelocityTracker.addMovement( pEV );

        final   int         nAction     =   pEV.getAction();
        boolean             needsInvalidate     =   false;

        switch( nAction & MotionEvent.ACTION_MASK )
        {
            // A new finger becomes the active pointer, and its y becomes the reference, so
            // scrolling continues from it without a jump.
            case MotionEventCompat.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(pEV);
                final   float           y;
                try                                                                                                                    		
                {
                    y   =   MotionEventCompat.getY( pEV , index );
                }
                catch(    IllegalArgumentException  e                             )
                {
                    Log.e( "vertical_pager2", "touch pointer down,illegalArguentException,action index:" + index );
                    break;
                }
                m_fLastMotionY  =   y;
                m_nActivePointerId    =   MotionEventCompat.getPointerId( pEV , index );
                break;
            }
            case MotionEvent.ACTION_DOWN:
	            {
                Log.v("VerticalPager", "normal action down! m_bIsBeingDragged="+m_bIsBeingDragged);
                // Remember where the motion event started
                completeScroll( );
                m_fLastMotionY  =   pEV.getY();
                m_nActivePointerId    =   MotionEventCompat.getPointerId( pEV , 0 );

           
                    if(   m_nActivePointerId ==  INVALID_POINTER  )
                    {
                        return false;
                    }
                   
	            }
            	
                break;

            case MotionEvent.ACTION_MOVE:
                {
                    Log.v("VerticalPager", "normal action move! m_bIsBeingDragged="+m_bIsBeingDragged);
                    int     nActivePointerIndex   =     MotionEventCompat.findPointerIndex( pEV , m_nActivePointerId );
                    final   float           y;
                    try                                                                                                                    		
                    {
                         y   =    MotionEventCompat.getY( pEV , nActivePointerIndex );
                    }
                    catch(    IllegalArgumentException  e                             )
                    {
                        Log.e( "vertical_pager2", "touch move,illegalArguentException,pointer index:" + nActivePointerIndex + ",pointer id:" + m_nActivePointerId );
                        break;
                    }
                        // Positive when the finger moves up, which raises the scroll position and
                        // shows lower pages.
                        float diffY = m_fLastMotionY - y;
                        // The first move only starts the drag, it does not scroll
                        if (!m_bIsBeingDragged) {
                                if (DEBUG) Log.v(TAG, "Moved y to " + y
                                                + " diff=" + diffY + " point index:"+nActivePointerIndex);
                                m_bIsBeingDragged = true;
                                setScrollState(SCROLL_STATE_DRAGGING);
                                setScrollingCacheEnabled(true);
                                // Zeroing the first step prevents a jump by the distance moved
                                // before the drag began.
                                diffY = 0;
                        }

                        final float deltaY;
                        // NaN or infinite coordinates would make the scroll position meaningless,
                        // so such a step moves nothing.
                        if(    Float.isNaN(diffY) )
                        {
                            deltaY  =   0;
                        }
                        else if( Float.isInfinite(diffY))
                        {
                            deltaY  =   0;
                        }
                        else
                        {
                            deltaY  =   diffY;
                        }

                        m_fLastMotionY   =   y;

                        final   float       oldscrollY        =   getScrollY( );
                        float        scrollY     =   (oldscrollY+deltaY);

                        // Remembers the direction of the last non-zero step; a zero step keeps the
                        // previous direction for the fling decision.
                        if( deltaY > 0 )
                        {
                            m_bFinalDeltaY  =   true;
                        }
                        else if( deltaY < 0 )
                        {
                            m_bFinalDeltaY  =   false;
                        }

                        final   int         height          =   m_nPageHeight;
                        final   int         itemMax         =   m_pAdapter.getCount() - 1;
                        // Top limit is the top of the first page in the window, e.g. current 3,
                        // limit 1, height 1000 gives 2000; current 0 gives max(0, -1000) = 0.
                        final   float       upperBounds     =   Math.max( 0, ( m_nCurrentItemIndex - m_nOffscreenPageLimit ) * height );

                        // extra scroll room when a page is taller than this view
                        final   int         nLastOffset;
                        // A page taller than this view needs this much extra room so its bottom
                        // can be scrolled into view, e.g. page 2000 and view 1700 give 300.
                        if( getMeasuredHeight() < m_nPageHeight )
                        {
                            nLastOffset =   m_nPageHeight - getMeasuredHeight();
                        }
                        else
                        {
                            nLastOffset =   0;
                        }

                        // Bottom limit is the top of the last page in the window plus that extra
                        // room and the header gap, e.g. current 3 of 10 pages, height 1000, extra
                        // 300 and gap G give 4300 + G.
                        final   float       lowerBounds     =   Math.min( m_nCurrentItemIndex + m_nOffscreenPageLimit, itemMax ) * height
                                                                +   nLastOffset + m_nLastGap;

                        if( scrollY <   upperBounds  )
                        {
                            // pull the edge only at the very top
                            if(   upperBounds   ==  0  )
                            {
                                final   float     displacement    =   -scrollY;
                                needsInvalidate =   m_pTopEdgeEffect.onPull(    displacement / height    );
                            }
                            scrollY =    upperBounds ;
                            m_fLastMotionY  +=  scrollY - (int)scrollY;
                        }
                        else if( scrollY >   lowerBounds   )
                        {
                            // pull the edge only at the very bottom
                            if( lowerBounds == itemMax * height + nLastOffset + m_nLastGap )
                            {
                                final   float     displacement    =   scrollY - lowerBounds;
                                needsInvalidate =   m_pBottomEdgeEffect.onPull(  displacement / height   );
                            }
                            scrollY  =  lowerBounds;
                            m_fLastMotionY  +=  scrollY - (int)scrollY;
                        }
                        scrollTo( getScrollX(), (int)(scrollY) );

                }
               
                break;

            case MotionEvent.ACTION_UP:
                if( m_bIsBeingDragged    )
                {
                    final   VelocityTracker       pVelocityTracker    =   m_pVelocityTracker;
                    // Velocity is measured in pixels per second and capped at the maximum fling
                    // velocity.
                    pVelocityTracker.computeCurrentVelocity(1000, m_nMaxFlingVelocity);
                    int                 nInitialVelocity    =
                            (int)VelocityTrackerCompat.getYVelocity(    pVelocityTracker,   m_nActivePointerId  );

                    // The velocity sign is forced to match the last drag direction: after upward
                    // finger steps it is made non-positive, otherwise non-negative, so
                    // determineTargetPage always projects further in the drag direction.
                    if( m_bFinalDeltaY  )
                    {
                        if(    nInitialVelocity > 0  )
                     	{
                    	 
                     		nInitialVelocity = 0 - nInitialVelocity;
                     	}
                    }
                    else if(   nInitialVelocity < 0  )
                	{
                 	 
                 		nInitialVelocity = 0 - nInitialVelocity;
                 	}
                           
                    // Blocks populate from layout passes during the settle; completeScroll clears
                    // it and repopulates.
                    m_bPopulatePending = true;
                    determineTargetPage( nInitialVelocity);
                           m_nActivePointerId = INVALID_POINTER;
                            endDrag();
                            needsInvalidate =   m_pTopEdgeEffect.onRelease()  ;
                            needsInvalidate     |=    m_pBottomEdgeEffect.onRelease();
                }

                break;
                    
                case MotionEvent.ACTION_CANCEL:
                        if (m_bIsBeingDragged) {
                                        m_nActivePointerId = INVALID_POINTER;
                                        endDrag();
                                        needsInvalidate =   m_pTopEdgeEffect.onRelease()  ;
                                        needsInvalidate     |=    m_pBottomEdgeEffect.onRelease();
                        }
                        break;
                case MotionEventCompat.ACTION_POINTER_UP: {
                	onSecondaryPointerUp(pEV);
                	// After onSecondaryPointerUp may have switched pointers, the reference y is
                	// reread for whichever pointer is now active.
                	final int index = MotionEventCompat.findPointerIndex( pEV , m_nActivePointerId );
                	try
                	{
                	    m_fLastMotionY  =   MotionEventCompat.getY( pEV , index );
                	}
                	catch(    IllegalArgumentException  e                             )
                	{
                	    Log.e( "vertical_pager2", "pointer up,illegalArguentException,action index:" + index );
                	}
                	break;
                }
        }

        if( needsInvalidate )
        {
            invalidate(  );
        }    
        
        // Consuming every remaining event keeps the rest of the gesture coming here.
        return  true;
    }

    /**
     * Visible height supplied to setAdapter.
     */
    private int     m_nScreenY;
    
    // Picks the page to settle on after a drag and scrolls there.
    private void determineTargetPage(   int         nVelocetyY )
    {
        final   int     height = m_nPageHeight;
        
        final   int     velocety    =   nVelocetyY/3;
        
        // Only positive values are capped, to one page height; negative ones pass unchanged.
        final    int        velocityY   =  ( velocety   >  height)?  height:velocety;

              int     nScroll         =   getScrollY() -  velocityY;
        
       int      item        =  nScroll / height;
       final int nOffsetInPage = nScroll % height;
        final    int            screenScroll    =   height -nOffsetInPage;
        // The next page is chosen when less of the current page remains below the scroll top than
        // the screen height.
        item   =   (   m_nScreenY   >   screenScroll  )
        ?  item+1       :   item;
        
        //now if out of bounds, should align to top or bottom 
        final   int         itemMax     =   this.m_pAdapter.getCount() - 1;

        if( item > itemMax)
        {
            item    =   itemMax;
        }

        // The settle point may stay anywhere from the top of the page above the target down to
        // where the bottom of the page below it, plus the gap, meets the screen bottom; e.g.
        // target 3 with height 1000, screen 800 and gap G allows 2000 through 3200 + G.
        final int         upperBounds     =    Math.max( 0, height *( item - 1 ));
        final int     nToffBottom = height *( item+1);
        final       int         lowerBounds  = nToffBottom + this.m_nLastGap - m_nScreenY;

        // A negative projection such as -300 gives page 0 and a top bound of 0, so it settles at
        // 0.
        if( nScroll    <   upperBounds  )
        {
             nScroll = upperBounds;
        }
        else if(    (   nScroll    >   lowerBounds ))
        {
            nScroll =  lowerBounds;
        }

        final   int             nPageLimit      =       this.m_nOffscreenPageLimit;

        if(    (   item    >   m_nCurrentItemIndex + nPageLimit )
        ||      (   item    <   m_nCurrentItemIndex - nPageLimit ))
        {
            // jumping further than the offscreen limit: keep current pages until the scroll ends
            for(   int     nI  =   0;  nI  <   this.m_arrayItems.size();   ++nI )
            {
                    m_arrayItems.get(   nI  ).m_bScrolling   =   true;

            }
        }


        // The second index is set from the list size in the same way as in setCurrentItemInternal.
        m_nCurrentItemIndex    =   item;

         m_nCurrentItemIndex2 =  m_arrayItems.size()> item + 1?  item+1 : item ;
		
        	setScrollingCacheEnabled(true);
            m_bScrolling = true;
            setScrollState(SCROLL_STATE_SETTLING);

            // Created on the calling thread's Looper, the UI thread here since this runs from
            // onTouchEvent.
            final   Handler     pHandler    =   new Handler();
            m_pScroller.startScroll(   getScrollX(), getScrollY(), 0,  (nScroll-getScrollY()), 500);
        invalidate();

        class ScrollCallback implements Runnable {						
        	@Override
        	public void run() {                                     
        		completeScroll();
                            }
                 }   
      // Runs completeScroll when the 500 ms animation is due to end, releasing held pages and
      // repopulating because populate was blocked while pending.
      pHandler.postDelayed(new ScrollCallback(), 500);  
    }
    
    
    /**
     * Hands tracking to the other of the first two pointers when the active one lifts; clearing
     * the tracker stops the lifted finger's history from skewing the next fling.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

        if( pointerId   ==  m_nActivePointerId )
        {
           final    int         newPointerIndex     =   ( pointerIndex  ==  0   )
            ?   1   :   0;

            try
            {
                m_fLastMotionY =   MotionEventCompat.getY( ev , newPointerIndex  );
            }
            catch(    IllegalArgumentException  e                             )
            {
                Log.e( "vertical_pager2", "pointer up,illegalArguentException,action index:" + newPointerIndex );
            }
            m_nActivePointerId = MotionEventCompat.getPointerId( ev , newPointerIndex  );
            if( m_pVelocityTracker  !=  null )
            {
                m_pVelocityTracker.clear(  );
            }
        }
    }
    
    private EdgeEffectCompat            m_pTopEdgeEffect;
    private EdgeEffectCompat            m_pBottomEdgeEffect;
    
    /**
     * Returns the velocity tracker to its pool; a new one is obtained on the next gesture.
     */
    private void endDrag() {
        m_bIsBeingDragged = false;

        if (m_pVelocityTracker != null) {
                m_pVelocityTracker.recycle();
                m_pVelocityTracker = null;
        }
}

    /**
     * Only children on the current or second page contribute focusables, so focus never jumps to
     * an offscreen page.
     */
    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
            final int focusableCount = views.size();

            final int descendantFocusability = getDescendantFocusability();

            if (descendantFocusability != FOCUS_BLOCK_DESCENDANTS) {
                    for (int i = 0; i < getChildCount(); i++) {
                            final View child = getChildAt(i);
                            if (child.getVisibility() == VISIBLE) {
                                    ItemInfo ii = infoForChild(child);
                                    if (ii != null && (ii.m_nPosition == m_nCurrentItemIndex || ii.m_nPosition == m_nCurrentItemIndex2)) {
                                            child.addFocusables(views, direction, focusableMode);
                                    }
                            }
                    }
            }

            // we add ourselves (if focusable) in all cases except for when we are
            // FOCUS_AFTER_DESCENDANTS and there are some descendants focusable.  this is
            // to avoid the focus search finding layouts when a more precise search
            // among the focusable children would be more interesting.
            if (     descendantFocusability != FOCUS_AFTER_DESCENDANTS ||
                            // No focusable descendants
                            (focusableCount == views.size())) {
                    // Note that we can't call the superclass here, because it will
                    // add all views in.  So we need to do the same thing View does.
                    if (!isFocusable()) {
                            return;
                    }
                    if ((focusableMode & FOCUSABLES_TOUCH_MODE) == FOCUSABLES_TOUCH_MODE &&
                                    isInTouchMode()&& !isFocusableInTouchMode()) {
                            return;
                    }
                    views.add(this);
            }
    }

    /**
     * Only children on the current or second page are collected, and the pager never adds itself.
     */
    @Override
    public void addTouchables(ArrayList<View> views) {
            // ViewGroup.addTouchables() default implementation adds the group
            // itself and then traverses the children.
            for (int i = 0; i < getChildCount(); i++) {
                    final View child = getChildAt(i);
                    if (child.getVisibility() == VISIBLE) {
                            ItemInfo ii = infoForChild(child);
                            if (ii != null && (ii.m_nPosition == m_nCurrentItemIndex || ii.m_nPosition == m_nCurrentItemIndex2)) {
                                    child.addTouchables(views);
                            }
                    }
            }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction,Rect previouslyFocusedRect) {
            int index;
            int increment;
            int end;
            int count = getChildCount();
            // FOCUS_DOWN (130) and FOCUS_RIGHT (66) also contain the FOCUS_FORWARD bit and scan
            // children first to last; FOCUS_UP and FOCUS_LEFT scan last to first.
            if ((direction & FOCUS_FORWARD) != 0) {
                    index = 0;
                    increment = 1;
                    end = count;
            } else {
                    index = count - 1;
                    increment = -1;
                    end = -1;
            }
            for (int i=index; i!=end; i+=increment) {
                    View child = getChildAt(i);
                    if (child.getVisibility() == VISIBLE) {
                            ItemInfo ii = infoForChild(child);
                            if (ii != null && (ii.m_nPosition == m_nCurrentItemIndex  || ii.m_nPosition == m_nCurrentItemIndex2)) {
                                    if (child.requestFocus(direction, previouslyFocusedRect)) {
                                            return true;
                                    }
                            }
                    }
            }
            return false;
    }

    /**
     * Stops at the first child on the current or second page that reports it has populated the
     * event.
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            // Dispatch accessibility events from the current pages.
            final int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                    final View child = getChildAt(i);
                    if (child.getVisibility() == VISIBLE) {
                        ItemInfo ii = infoForChild(child);
                        if ((     ii !=  null )
                        &&  (        ( ii.m_nPosition == m_nCurrentItemIndex  )
                                   || ( ii.m_nPosition ==  m_nCurrentItemIndex2 )))
                        {
                            if(   child.dispatchPopulateAccessibilityEvent( event ))
                            {
                                return  true;
                            }
                        }
                    }
            }

            return false;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
            return new LayoutParams();
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
            // Any foreign params become the defaults, so their width and height values are
            // dropped.
            return generateDefaultLayoutParams();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
            return p instanceof LayoutParams && super.checkLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
            return new LayoutParams(getContext(), attrs);
    }

    /**
     * Read in pixels from a dimension resource in a field initializer, which runs after the
     * superclass constructor, so resources are available. It adds extra scroll room below the
     * window in both the drag and settle bounds.
     */
    private final int           m_nLastGap      =   getResources().getDimensionPixelSize(R.dimen.header_height);
    private    PagerAdapter    m_pAdapter;
    /**
     * Set on drag release so populate defers until the settle completes.
     */
    private boolean             m_bPopulatePending;

    /**
     * Y of the last processed event for the active pointer; each drag step is measured from it.
     */
    private float m_fLastMotionY;

    /**
     * Only records whether a scroll is in progress; nothing in this class reads it for drawing.
     */
    private boolean     m_bScrollingCacheEnabled;
    /**
    * True when the last drag step moved the content towards higher scroll positions.
    */
   private boolean     m_bFinalDeltaY;
  
   /**
    * Index 0 of the styled attributes read below corresponds to layout_gravity.
    */
   private   static final  int[]       LAYOUT_ATTRS            =   new int[]{
        android.R.attr.layout_gravity
    };

    
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public int gravity;

        public LayoutParams() {
                super(MATCH_PARENT, MATCH_PARENT);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
                super(context, attrs);

                final TypedArray a = context.obtainStyledAttributes(attrs, LAYOUT_ATTRS);
                // NO_GRAVITY is used when the attribute is absent from the XML.
                this.gravity = a.getInteger(0, Gravity.NO_GRAVITY);
                a.recycle();
        }
}

}
