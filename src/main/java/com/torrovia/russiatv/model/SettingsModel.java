/*
 * Plain holder of three public URL strings, read and written directly with no logic.
 */
package com.torrovia.russiatv.model;

public class SettingsModel {

    public String data_url;
    public String push_token_put_url;
    public String data_url_test;
}
