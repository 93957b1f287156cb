/*
 * Contract that maps a DFe holder and a current file name to a new file name.
 */
package br.com.zenmeren.me.compartilhamento;

import br.com.zenmeren.dfeholder.DFeHolder;

import java.io.Serializable;

public interface RenomeadorArquivo extends Serializable {

    public String renomear(DFeHolder dfeHolder, String nomeArquivo);
    
}
