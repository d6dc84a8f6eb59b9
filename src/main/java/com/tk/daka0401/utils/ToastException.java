/*
 * Checked exception holding only a message; only this package can construct it.
 */
package com.tk.daka0401.utils;

public class ToastException extends Exception {

    ToastException(String message) {
        super(message);
    }

}
