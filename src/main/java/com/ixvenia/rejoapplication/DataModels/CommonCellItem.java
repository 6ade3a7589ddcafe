/*
 * Plain holder pairing a title string with a content string.
 */
package com.ixvenia.rejoapplication.DataModels;

public class CommonCellItem {
    public String title;
    public String content;
}
