/*
 * Supplies a fixed number of exam pages, each a new ExamPageFragment built from its index and the
 * shared answer-type list.
 */
package com.zalvibex.prova.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalvibex.prova.fragments.ExamPageFragment;

import java.util.ArrayList;

public class PageAdapter extends FragmentStatePagerAdapter {

    /**
     * Set once in the constructor, so the page count never changes.
     */
    private final int m_nPageCount;
    private ArrayList<String> answer_type_list;

    public PageAdapter(FragmentManager pFM, int nPageCount, ArrayList<String> answer_type_list) {
        super(pFM);
        m_nPageCount = nPageCount;
        this.answer_type_list = answer_type_list;
    }

    @Override
    public ExamPageFragment getItem(int nIndex) {

        return ExamPageFragment.CreateInstance(nIndex, answer_type_list);
    }

    @Override
    public int getCount() {
        return m_nPageCount;
    }

}
