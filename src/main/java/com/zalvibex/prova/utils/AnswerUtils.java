/*
 * Converts multiple-choice answers between a list of option numbers, an integer bitmask where
 * option n is bit n-1, and display strings. convertAnswerToCode builds the mask; the other two
 * methods read a mask given as a decimal string, reversing its binary form so that index i holds
 * bit i.
 */
package com.zalvibex.prova.utils;

import android.util.Log;

import java.util.ArrayList;

public class AnswerUtils {
    private static final String TAG = "AnswerUtils";

    /**
     * 将答案数组转换为整型
     */
    public static int convertAnswerToCode(ArrayList<Integer> answerArray) {
        // Options are summed, not OR-ed, so duplicates count twice: [1,3] gives 1+4=5, but [1,1]
        // gives 2, the same as [2].
        int answerCode = 0;
        //使用2的次方表示A,B,C三个选项
        //2的n-1次方,A表示1即2的0次方，B表示2即2的1次方，C表示4
        for (int i = 0; i < answerArray.size(); i++) {
            answerCode += Math.pow(2, answerArray.get(i) - 1);
        }
        return answerCode;
    }

    /**
     * Example: "5" is binary 101, so type 0 yields "AC" and type 1 yields "13"; any other type, or
     * an empty answer (read as 0), yields "". A non-numeric answer makes Integer.valueOf throw.
     */
    public static String convertAnswerToStr(int answerType, String answer) {
        String answerStr = "";
        if ("".equals(answer)){
            answer="0";
        }
        StringBuilder answerArray = new StringBuilder(Integer.toBinaryString(Integer.valueOf(answer)));
        answerArray.reverse();
        Log.v(TAG, answerArray.toString());
        if (answerArray != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < answerArray.length(); i++) {
                if (String.valueOf(answerArray.charAt(i)).equalsIgnoreCase("1")) {
                    if (answerType == 0) { //0 以字母表示选项
                        //char转int 再加一个字符A
                        sb.append((char) (i + 65));
                    } else if (answerType == 1) { //1 以数字表示选项
                        sb.append(i + 1);
                    }
                }
            }
            answerStr = new String(sb);
        }
        return answerStr;
    }

    /**
     * 将字符串转换为数组
     */
    public static ArrayList<Integer> convertAnswerStrToArray(String answerStr) {
        ArrayList<Integer> answerArray = new ArrayList<Integer>();
        Log.v("aaaaa",answerStr+answerStr.length());
        if ("".equals(answerStr)){
            answerStr="0";
        }
        // "6" is binary 110, reversed to 011, so the list is [0,1,1]: one 0/1 flag per option
        // starting from the first, not option numbers; empty input yields [0].
        StringBuilder sb = new StringBuilder(Integer.toBinaryString(Integer.valueOf(answerStr)));
        sb.reverse();
        for (int i = 0; i < sb.length(); i++) {
            answerArray.add(i, Integer.valueOf(String.valueOf(sb.charAt(i))));
        }
        return answerArray;
    }

}
