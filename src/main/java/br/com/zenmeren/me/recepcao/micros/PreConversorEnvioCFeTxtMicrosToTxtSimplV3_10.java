/*
 * Deprecated 3.10 name for the CF-e V006 TXT pre-converter. It only hands the file to its parent
 * and adds no behavior of its own.
 */
package br.com.zenmeren.me.recepcao.micros;

import java.io.File;

@Deprecated
public class PreConversorEnvioCFeTxtMicrosToTxtSimplV3_10 extends PreConversorEnvioCfeV006TxtMicrosToTxtSimplV4_00 {

    PreConversorEnvioCFeTxtMicrosToTxtSimplV3_10(File file) {
        super(file);
    }

}
