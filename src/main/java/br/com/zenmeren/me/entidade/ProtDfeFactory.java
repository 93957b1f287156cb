/*
 * Chooses and builds the protocol object for a return, based on the version that the return
 * reports. Callers use the shared instance from getInstance and pass the parsed return plus its
 * access key, which go unchanged to the chosen class.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.cte4_00.entidade.xbean.EProtCTe_4_00;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.mdfe_3_00.entidade.xbean.EProtMDFe_3_00;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetDfe;

import java.text.MessageFormat;
import java.util.Objects;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;

public class ProtDfeFactory {
  private static final Logger LOGGER = Logger.getLogger(ProtDfeFactory.class);
  private static final ProtDfeFactory INSTANCE = new ProtDfeFactory();

  private ProtDfeFactory() {
  }

  public static ProtDfeFactory getInstance() {
    return INSTANCE;
  }

  public Prot getProtDFe(IXmlRetDfe xmlRetDfe, IChaveAcesso chaveAcesso) {
    VERSAO_ME versaoMe = xmlRetDfe.getVersaoType();
    // A return with no version gives null after a warning, so callers must check for null.
    if (Objects.isNull(versaoMe)) {
      LOGGER.warn(MessageFormat.format("Este retorno não possui versão sendo assim não é possível retornar o {0}", Prot.class.getName()));
      return null;
    }

    switch (versaoMe) {
      case MDFE_3_00:
        return new EProtMDFe_3_00(xmlRetDfe, chaveAcesso);
      case CTE_4_00:
        return new EProtCTe_4_00(xmlRetDfe, chaveAcesso);
      // Any other version is logged and raised as NotImplementedException, with a message that
      // also reads the return's document type.
      default:
        final String msg = MessageFormat.format("Tipo_documento {0} e versao_me {1} não tem implementação de {2}",
            xmlRetDfe.getTipoDocumentoType().name(), versaoMe.name(), Prot.class.getName());
        LOGGER.warn(msg);
        throw new NotImplementedException(msg);
    }
  }

}
