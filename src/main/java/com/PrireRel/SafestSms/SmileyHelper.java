package com.PrireRel.SafestSms;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * The five arrays are parallel: index i in each describes the same smiley, and all have 20
 * entries. Adding one means adding to every array at the same position.
 */
public class SmileyHelper {
	
	/** Smiley drawables */	
	public static int[] _intSmileyEmoticons = { 
			R.drawable.emo_im_happy, R.drawable.emo_im_happy, R.drawable.emo_im_sad, R.drawable.emo_im_sad,
			R.drawable.emo_im_winking, R.drawable.emo_im_winking, R.drawable.emo_im_tongue_sticking_out, R.drawable.emo_im_surprised,
			R.drawable.emo_im_kissing, R.drawable.emo_im_yelling, R.drawable.emo_im_cool, R.drawable.emo_im_money_mouth,
			R.drawable.emo_im_foot_in_mouth, R.drawable.emo_im_embarrassed, R.drawable.emo_im_angel, R.drawable.emo_im_undecided,
			R.drawable.emo_im_crying, R.drawable.emo_im_lips_are_sealed, R.drawable.emo_im_laughing, R.drawable.emo_im_wtf
			};

	/** Smiley labels */	
	public static String[] _strEmoticonLabels = {"Happy", "Happy(Fast)" ,"Sad", "Sad(Fast)", "Winking", "Winking(Fast)",
	    		"Tongue sticking out", "Surprised", "Kissing", "Yelling", "Cool", "Money Mouth", "Foot in mouth",
	    		"Embarrased", "Angel", "Undecided", "Crying", "Lips are sealed", "Laughing", "Confused" };
	

	/** Smiley strings */		
	public static String[] _strShortcuts = {
			":-)", ":)", ":-(", ":(",
			";-)", ";)", ":-P", "=-O",
			":-*", ":O", "B-)", ":-$" ,
			":-!", ":-[", "O:-)", ":-\\" ,
			":'(", ":-X", ":-D", "o_O"
			};

	/** Smiley strings as regular expressions */		
	public static String[] _strShortcutsRegEx = {
		"(?<!O):-\\)", ":\\)", ":-\\(", ":\\(",
		";-\\)", ";\\)", ":-P", "=-O",
		"\\:\\-\\*", ":O", "B-\\)", "\\:\\-\\$" ,
		":-!", ":-\\[", "O\\:\\-\\)", ":-\\\\" ,
		":'\\(", ":-X", ":-D", "o_O"
		};

	/** Smiley drawable names */		
	public static String[] _strSmileyEmoticons = { 
		"emo_im_happy", "emo_im_happy", "emo_im_sad", "emo_im_sad",
		"emo_im_winking", "emo_im_winking", "emo_im_tongue_sticking_out", "emo_im_surprised",
		"emo_im_kissing", "emo_im_yelling", "emo_im_cool", "emo_im_money_mouth",
		"emo_im_foot_in_mouth", "emo_im_embarrassed", "emo_im_angel", "emo_im_undecided",
		"emo_im_crying", "emo_im_lips_are_sealed", "emo_im_laughing", "emo_im_wtf"
		};

    /**
     * Map will hold values for the following keys:
     * <ul>
     * <li>icon - The drawable resource to show as the icon</li>
     * <li>label - The text to label the icon with</li>
     * <li>shortcut - The text shortcut for the label</li>
     * </ul>
     * 
     * @param intIcon
     *            drawable resource of the icon
     * @param strLabel
     *            label of the icon
     * @param strShortcut
     *            text shortcut for the label
     * @return Map to pass to Adapter
     */
    public static Map<String, Object> createIconDetailListItemMap(
    		int intIcon, CharSequence strLabel, CharSequence strShortcut) {
        final Map<String, Object> objRow = new HashMap<String, Object>();
        objRow.put("icon", intIcon);
        objRow.put("label", strLabel);
        objRow.put("shortcut", strShortcut);
        return objRow;
    }
    
    /**
     * Takes the input string and replaces all occurrences of html image tags
     * with emoticon shortcuts like ":-)" and returns it
     * 
     * @param in
     * 			input string (the string to be parsed)
     * @return
     * 			result string (the parsed string)
     */
    public static String replaceEmoticonImageTagsWithStrings(String in){
    	String retVal = in;
    	String findString = "";
    	
    	for(int i = 0; i<_strSmileyEmoticons.length; i++){
    		findString = "<img src=\""+_strSmileyEmoticons[i]+"\">";
    		// findString is used as a regex pattern; it has no metacharacters, so it matches
    		// literally. The shortcut is quoted, as backslash and dollar are special in the
    		// replacement text (index 11 ":-$" and index 15 ":-\").
    		retVal = retVal.replaceAll(findString, Matcher.quoteReplacement(_strShortcuts[i]));
    	}
    	
    	return retVal;
    }

    /**
     * Takes the input string and replaces all occurrences of emoticon shortcuts like ":-)"
     * with an html image tag and returns it
     * 
     * @param in
     * 			input string (the string to be parsed)
     * @return
     * 			result string (the parsed string)
     */
    public static String replaceEmoticonStringsWithImageTags(String in){
    	String retVal = "";
    	String replaceString = "";
    	String shortCut = "";
    	
    	if(in == null)
    		return retVal;
    	
    	// Newlines become spaces before the smileys are tagged.
    	retVal = in.replaceAll("\\\n", " ");
    	
    	// Patterns run in array order, so ":-)" at index 0 is replaced before ":)" at index 1 and
    	// cannot be split into a partial match. The happy pattern skips a ":-)" that follows "O",
    	// which the angel's pattern "O:-)" replaces later.
    	for(int i = 0; i<_strSmileyEmoticons.length; i++){
    		replaceString = "<img src=\""+_strSmileyEmoticons[i]+"\">";
    		shortCut = _strShortcutsRegEx[i];
    		retVal = retVal.replaceAll(shortCut, replaceString);
    	}
    	
    	return retVal;
    }

}
