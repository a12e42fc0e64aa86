/*
 * Two callbacks that implementers receive when a row-addition animation starts and when it ends.
 */
package com.PrireRel.SafestSms.UserInterface;

public interface OnRowAdditionAnimationListener {
	
    void onRowAdditionAnimationStart();
    
    void onRowAdditionAnimationEnd();
}
