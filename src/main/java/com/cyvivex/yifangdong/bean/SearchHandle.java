/*
 * Declares an empty marker interface with no methods.
 */
package com.cyvivex.yifangdong.bean;

public interface SearchHandle {

}
