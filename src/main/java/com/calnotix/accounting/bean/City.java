/*
 * One city record from the bundled JSON, with public fields that Gson fills by name.
 */
package com.calnotix.accounting.bean;

/**
 * 城市，来自 assets/cities.json
 */
public class City {

    public String province;

    public String name;

    /**
     * Full pinyin of the name in lower case without tones, e.g. "hangzhou"; sorts and groups the
     * list.
     */
    public String pinyin;

}
