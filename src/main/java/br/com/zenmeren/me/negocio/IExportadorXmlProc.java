package br.com.zenmeren.me.negocio;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.exception.NaoEncontradoException;

import java.io.File;
import java.util.Map;

/**
 * Exportador de XML de notas de uma filial.<br>
 * <br>
 * <em>Processo padronizado para o projeto para ser usado para implementar exportações de notas em XML, por todas as
 * camadas de serviço.</em>
 */
public interface IExportadorXmlProc {

  /**
   * Exporta notas por suas chaves de acesso, caso elas estejam na base.
   */
  public Map<String, String> exportByAcessKeys(String[] chaves, TIPO_AMBIENTE tpAmb)
      throws NaoEncontradoException;

  /**
   * Exporta nota por sua chave de acesso, caso ele exista na base.
   */
  public Map<String, String> exportByAcessKey(String chave, TIPO_AMBIENTE tpAmb)
      throws NaoEncontradoException;

  /**
   * Exporta notas, por modelo, cnpj e série.
   */
  public Map<String, String> exportByCriteria(MODELO_ME modelo, UCpfCnpj cnpjEmissor,
      String serie, TIPO_AMBIENTE tpAmb)
      throws NaoEncontradoException;

  /**
   * Exporta xmls de uma mapa de chave de acesso e xml.
   */
  public void exportToFile(Map<String, String> xmls, File arquivo);

  /**
   * Exporta todas notas que estão na base do sistema, no servidor de envio de NF-e (webservice) em que ele está
   * instalado.
   */
  public void exportAllToFile(File arquivo);
}
