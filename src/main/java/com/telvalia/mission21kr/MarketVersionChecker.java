/*
 * Fetches an app's store listing page and pulls out the version it displays. All lines are joined
 * into one string without line breaks; any exception returns the empty string. The call blocks
 * while reading the page.
 */
package com.telvalia.mission21kr;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarketVersionChecker {

    // 스토어 상세 페이지에 표시된 버전, 실패하면 빈 문자열
    public String getMarketVersion(String packageName) {
        try {
            URL url = new URL("http://play.google.com/store/apps/details?id=" + packageName);
            StringBuilder page = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
            }

            // For example, itemprop="softwareVersion"> 1.2.3 < yields "1.2.3" after trim.
            Matcher m = Pattern.compile("itemprop=\"softwareVersion\">([^<]*)<").matcher(page);
            if (m.find())
                return m.group(1).trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
