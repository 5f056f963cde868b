/*
 * Checked exception with no message or data of its own.
 */
package com.cynozo.socialbook;

@SuppressWarnings("serial")
public class EmptyListException extends Exception {

}
