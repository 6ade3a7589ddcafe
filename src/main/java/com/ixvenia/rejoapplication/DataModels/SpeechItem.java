/*
 * A word with its official flag and type, plus a lowercase pinyin form that is cached.
 */
package com.ixvenia.rejoapplication.DataModels;

import com.github.promeg.pinyinhelper.Pinyin;

import java.io.Serializable;

public class SpeechItem implements Serializable {

    public String word; //单词
    public boolean isOfficial; //是否是官方
    public int type;
    private String pinyin;

    public String getWordPinyin(){

        if(this.word == null){
            return  "";
        }
        // Worked out on the first call with spaces between syllables. A later change to word does
        // not refresh it.
        if(this.pinyin == null){
            this.pinyin  = Pinyin.toPinyin(this.word, " ");
            this.pinyin = this.pinyin.toLowerCase();
        }
        return this.pinyin;
    }

}
