/*
 * Empty class: it declares no fields or methods.
 */
package com.torrovia.russiatv.utils;

public class MyCalendar {
}
