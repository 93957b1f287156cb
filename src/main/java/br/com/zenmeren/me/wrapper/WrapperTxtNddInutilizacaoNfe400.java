/*
 * Parses a semicolon-separated text layout into string fields, reading one record per line and
 * choosing fields by the group code in the first field. All parsing happens in the constructor,
 * the getters only return stored values, and fields of a group whose line never appears stay null.
 */
package br.com.zenmeren.me.wrapper;

import org.apache.commons.lang3.StringUtils;

public class WrapperTxtNddInutilizacaoNfe400 {

  // <0000;versao modelo>
  // <1000;id layout>
  // <1100;tpAmb;(nao utilizado);uf;ano;cnpj;modelo;serie;numero Inicial;numero final;justificativa>

  private String versao;
  private String id;
  private String tpAmb;
  private String uf;
  private String ano;
  private String cnpj;
  private String modelo;
  private String serie;
  private String numIni;
  private String numFim;
  private String xJust;

  public WrapperTxtNddInutilizacaoNfe400(final String conteudo) {
    final String[] linhas = conteudo.split("[\\r\\n]+");

    for (final String linha : linhas) {

      // A leading line break leaves an empty first element, which is skipped here.
      if (StringUtils.isBlank(linha)) {
        continue;
      }

      // Empty fields are kept, so "1100;2;;SP" gives indexes 0 to 3 with index 2 empty, and later
      // positions do not shift.
      final String[] campo = StringUtils.splitPreserveAllTokens(linha.trim(), ";");

      final String grupo = campo[0].trim();
      // Unknown group codes are ignored, and a repeated group overwrites values set by an earlier
      // line.
      switch (grupo) {
        case "0000":
          versao = campo[1];
          break;
        case "1000":
          id = campo[1];
          break;
        case "1100":

          tpAmb = campo[1];

          uf = campo[3];
          ano = campo[4];

          cnpj = campo[5];

          modelo = campo[6];
          serie = campo[7];

          numIni = campo[8];
          numFim = campo[9];

          xJust = campo[10];
          break;
      }
    }
  }

  public String getVersao() {
    return versao;
  }

  public String getId() {
    return id;
  }

  public String getTpAmb() {
    return tpAmb;
  }

  public String getUf() {
    return uf;
  }

  public String getAno() {
    return ano;
  }

  public String getCnpj() {
    return cnpj;
  }

  public String getModelo() {
    return modelo;
  }

  public String getSerie() {
    return serie;
  }

  public String getNumIni() {
    return numIni;
  }

  public String getNumFim() {
    return numFim;
  }

  public String getxJust() {
    return xJust;
  }


}
