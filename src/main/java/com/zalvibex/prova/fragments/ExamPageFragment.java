/*
 * Hosts one exam page. CreateInstance puts the page index and the answer-type list into the
 * arguments, and onCreate reads them back. onCreateView then builds a PageView from them plus the
 * content info that the host activity supplies. The page view is kept for GetPageView and released
 * in onDestroyView.
 */
package com.zalvibex.prova.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvibex.prova.interfaces.ExamInterface;
import com.zalvibex.prova.views.PageView;

import java.util.ArrayList;

public class ExamPageFragment extends Fragment
{
	private int			m_nPageIndex;
	private PageView 	m_pView;
	
	private ArrayList<String> answer_type_list;
	
	public static ExamPageFragment CreateInstance(int nPageIndex, ArrayList<String> answer_type_list)
	{
		ExamPageFragment	pPageFragment = new ExamPageFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("page_id", nPageIndex);
		bundle.putStringArrayList("answer_type_list", answer_type_list);
		pPageFragment.setArguments(bundle);
		
		return pPageFragment;
	}
	
	public void onCreate(Bundle pBundle)
	{
		super.onCreate(pBundle);
		
		m_nPageIndex = getArguments().getInt("page_id");
		answer_type_list = getArguments().getStringArrayList("answer_type_list");
	}
    

    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {    
    	Activity	pAct = getActivity();
    	View view = null;
    	// Only a host that implements ExamInterface can supply the content info. With any other
    	// host no view is built and null is returned, so the fragment has no UI.
    	if( pAct instanceof ExamInterface )
    	{
    		Log.d("asdasd", "asdasdasdasdsadsad");
    		m_pView = new PageView(getActivity(),m_nPageIndex,
    				((ExamInterface)pAct).getContentInfo(),answer_type_list);
    		view = m_pView;
    	}
        
        return view;
    }
    
    public void onDestroyView()
    {
    	// Clear runs before the reference is dropped. From then on GetPageView returns null until
    	// the view is created again.
    	if( m_pView != null )
    		m_pView.Clear();
    	
    	m_pView = null;
        super.onDestroyView();
    }
    
    public PageView	GetPageView()
    {
    	return	m_pView;
    }
    
    public void onSaveInstanceState(Bundle pBundle)
	{
		super.onSaveInstanceState(pBundle);
	}
}
