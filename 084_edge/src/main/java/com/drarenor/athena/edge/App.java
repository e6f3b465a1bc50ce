/*
 * Installs a card reader choice into the backend's configuration, or opens a browser on the local
 * web address when called with action=openbrowser. Otherwise it loads comma-separated reader names
 * and types from card_info.properties in the working directory and shows them as a numbered menu.
 * It then reads a choice from standard input, or picks the easycard entry for action=easycard.
 * Finally it rewrites application.properties under app_backend so the athena.cardreader.type line
 * holds the chosen type.
 */
package com.drarenor.athena.edge;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.Properties;
import java.util.Scanner;

public class App {
    public static void main( String[] args ) throws Exception {
        // The first command-line argument, split at '=', decides the mode; with no arguments
        // neither check below matches and the installer runs.
        String[] openBrowserKV = parseMainArgument(args);
        if("action".equals(openBrowserKV[0]) && "openbrowser".equals(openBrowserKV[1])){
            String openUrl = "https://localhost:8085/";
            URI uri = new URI(openUrl);
            Desktop.getDesktop().browse(uri);
            return;
        }
        Properties cardInfoProperties = new Properties();
        String cardInfoPropertiesPath = System.getProperty("user.dir") + File.separator + "card_info.properties";
        File cardInfoPropertiesFile = new File(cardInfoPropertiesPath);
        URL cardInfoPRopertiesUrl = cardInfoPropertiesFile.toURI().toURL();
        // Loading through a UTF-8 reader lets non-ASCII reader names in the file load intact.
        cardInfoProperties.load(new InputStreamReader(cardInfoPRopertiesUrl.openStream(), "UTF-8"));
        String cardReaderNames = cardInfoProperties.get("cardreader.name").toString();
        String cardReaderTypes = cardInfoProperties.get("cardreader.type").toString();
        // Names and types are parallel lists, so the entry at index i of each describes the same
        // reader. For example, names A,B with types x,y show 1.A and 2.B, and choosing 2 writes
        // type y.
        String[] cardReaderNameSplit = cardReaderNames.split(",");
        String[] cardReaderTypeSplit = cardReaderTypes.split(",");

        StringBuilder cadReaderNameWithNumber = new StringBuilder();
        for(int cardReaderNameIndex = 0; cardReaderNameIndex < cardReaderNameSplit.length; cardReaderNameIndex++){
            // Menu numbers are one-based; the chosen number is later reduced by one to index both
            // arrays.
            cadReaderNameWithNumber.append(cardReaderNameIndex + 1 + "." + cardReaderNameSplit[cardReaderNameIndex] + System.getProperty("line.separator"));
        }

        boolean inputCardTypeValid = false;
        Scanner scanner = new Scanner(System.in);
        String errorInputMessage = "讀卡機類型入錯誤，請重新輸入";
        int chooseCardType = -1;
        while(!inputCardTypeValid){
            System.out.println("目前支持的讀卡機類型");
            System.out.print(cadReaderNameWithNumber.toString());
            System.out.print("請輸入要安裝的讀卡機類型(輸入類型編號)>>>");

            try {
                String[] actionKV = parseMainArgument(args);
                boolean autoInstall = false;
                // "action=easycard" selects the easycard reader without asking
                if("action".equals(actionKV[0]) && "easycard".equals(actionKV[1])) {
                    // If no type equals easycard, autoInstall stays false and the user is prompted
                    // as usual.
                    for(int i = 0; i < cardReaderTypeSplit.length; i++) {
                        if("easycard".equals(cardReaderTypeSplit[i])) {
                            chooseCardType = i + 1;
                            autoInstall = true;
                            break;
                        }
                    }
                }
                if(!autoInstall) {
                    chooseCardType = Integer.parseInt(scanner.nextLine());
                }
                // An out-of-range number restarts the loop and reprints the menu. Non-numeric
                // input reaches the catch below with the same message.
                if(chooseCardType < 1 || chooseCardType > cardReaderNameSplit.length){
                    System.out.println("讀卡機類型入錯誤，請重新輸入");
                    continue;
                }
                inputCardTypeValid = true;
            } catch (NumberFormatException e) {
                System.out.println("讀卡機類型入錯誤，請重新輸入");
            }
        }
        System.out.println("安裝讀卡機類型為:" + cardReaderNameSplit[chooseCardType - 1]);

        String applicationPropertiesPath = System.getProperty("user.dir") + File.separator + "app_backend" + File.separator
                + "application" + File.separator + "conf" + File.separator + "application.properties";
        File applicationPropertiesFile = new File(applicationPropertiesPath);
        StringBuilder newContent = new StringBuilder();
        // Rewrite the card reader type line and keep all other lines unchanged
        try (FileReader fr = new FileReader(applicationPropertiesFile); BufferedReader br = new BufferedReader(fr)) {
            String line;
            while ((line = br.readLine()) != null) {
                // Any line containing the key, even as part of a longer key or a comment, is
                // replaced whole. If the key is absent, the file is written back without the
                // setting.
                if (line.indexOf("athena.cardreader.type") > -1) {
                    line = "athena.cardreader.type=" + cardReaderTypeSplit[chooseCardType - 1];
                }
                line = line + System.lineSeparator();
                newContent.append(line);
            }
        }

        // The whole file is buffered before the writer opens, because FileWriter truncates the
        // file on opening.
        try (FileWriter fw = new FileWriter(applicationPropertiesFile)) {
            fw.write(newContent.toString());
        }
    }

    // Splits the first argument of the form key=value into key and value
    private static String[] parseMainArgument(String[] args) {
        // Only the text before the first '=' and between the first and second '=' is kept, so
        // a=b=c gives key a and value b.
        String actionKey = "";
        String actionValue = "";
        if(args.length > 0){
            String actionKV = args[0];
            actionKey = args[0].split("=")[0];
            actionValue = args[0].split("=")[1];
        }
        String[] result = new String[2];
        result[0] = actionKey;
        result[1] = actionValue;
        return  result;
    }
}
