package br.com.zenmeren.me.impressao;

import br.com.zenmeren.GerarDameTexto;
import br.com.zenmeren.RGerarDame;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.impressao.model.ImpressaoDFeEmTexto;
import br.com.zenmeren.me.impressao.dto.GeradorDameDto;

import java.io.File;
import java.util.Date;
import java.util.Objects;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GeradorDame {

    /**
     * The logger is keyed to GeradorDacfe, so messages from every subclass appear under that name.
     */
    private static final Logger LOG = LoggerFactory.getLogger(GeradorDacfe.class);

    private final ConfigImpressao config;
    protected final VERSAO_ME versao;

    protected final RGerarDame geradorDame;
    protected final GerarDameTexto geradorDameTexto;

    protected GeradorDame(ConfigImpressao config, VERSAO_ME versao) {
        this.config = config;
        this.versao = versao;

        // These abstract factories run inside the constructor, before the subclass constructor
        // body. Overrides may rely only on versao and the config argument.
        this.geradorDame = getGeradorDame(config);
        this.geradorDameTexto = getGeradorDameTexto(config);
    }

    protected abstract RGerarDame getGeradorDame(ConfigImpressao config);

    protected abstract GerarDameTexto getGeradorDameTexto(ConfigImpressao config);

    /**
     * The default overloads throw NotImplementedException. Only subclasses that support the extra
     * data override them.
     */
    protected JasperPrint gerarDAME(String xml, String custom, Long nProt, Date dhProt, String qrCode, String mensagemFisco) throws XmlException {
        throw new NotImplementedException("Esse metodo deveria ser implementado para NFCe");
    }

    public abstract JasperPrint gerarDAME(String xml, String custom, Long nProt, Date dhProt, String mensagemFisco) throws XmlException;

    protected JasperPrint gerarDAME(String xml, String custom, Long nProt, Date dhProt, String qrCode, String mensagemFisco, Long nProtCancelamento, Date dhRegEvento) throws XmlException {
        throw new NotImplementedException("Método deve ser apenas implementado para impressão com cancelamento NFCe");
    }

    protected JasperPrint gerarDameComPix(String xml, String custom, Long nProt, Date dhProt, String mensagemFisco, String dadosPix) throws XmlException {
        throw new NotImplementedException("Método deve ser apenas implementado para o modelo que seja apresentar o qrCode do pix");

    }

    protected JasperPrint gerarDameDto(GeradorDameDto geradorDameDto) throws XmlException {
        throw new NotImplementedException("Não implementado o uso com dto");
    }

    public abstract ImpressaoDFeEmTexto gerarImpressaoTexto(String xml, String custom, Long nProt, Date dhProt, String qrCode,
                                                            String mensagemFisco) throws XmlException;

    protected abstract XmlObject getXmlObject(String xml) throws XmlException;

    /**
     * Busca o primeiro arquivo de logo no diretório de logos configurado cujo nome contenha o documento do emitente
     * ou, se não houver, que comece com os 8 primeiros dígitos dele; caso contrário retorna o logo padrão
     *
     * @param cnpjEmit documento do emitente
     * @return arquivo de logo encontrado ou o logo padrão
     */
    public File getLogomarca(String cnpjEmit) {
        File dirLogos = config.getDirLogos();
        if (dirLogos != null && dirLogos.isDirectory()) {
            File[] logos = dirLogos.listFiles((File pathname) -> {
                // First pass: any regular file whose name contains the full document, for example
                // "12345678000199_logo.png". The first match from listFiles wins, in no guaranteed
                // order.
                return pathname.isFile() && pathname.getName().contains(cnpjEmit);
            });

            if (logos != null && logos.length > 0) {
                return logos[0];
            }

            // Second pass: prefix match on the first 8 digits, for example "12345678" for the CNPJ
            // above. This matches a logo of another establishment with the same root. A document
            // shorter than 8 characters throws StringIndexOutOfBoundsException, and a null one
            // throws NullPointerException.
            logos = dirLogos.listFiles((File pathname) -> {
                return pathname.isFile() && pathname.getName().startsWith(cnpjEmit.substring(0, 8));
            });

            if (logos != null && logos.length > 0) {
                return logos[0];
            }
        }

        // Reached when there is no logo directory or no file matches.
        return config.getLogoPadrao();
    }

    protected void gerarCopiasConcatenadasJp(Integer copias, JasperPrint jpOriginal) {
        // Nothing to do for fewer than two copies or a print with no pages. A null jpOriginal is
        // not handled and throws.
        if ((Objects.isNull(copias) || copias <= 1) || CollectionUtils.isEmpty(jpOriginal.getPages())) {
            return;
        }

        LOG.info("Quantidade de copias de impressão definidas pelo painel de: {}", copias);

        JasperPrint jpAuxiliar = new JasperPrint();
        for (int i = 0; i < jpOriginal.getPages().size(); i++) {
            // Every page of the original is kept in order, so each copy holds the whole document.
            jpAuxiliar.addPage(jpOriginal.getPages().get(i));
        }

        // The original already holds one copy, so copias - 1 copies are appended. For example, 3
        // copies of a 1-page print gives 3 pages. The same page object is added each time, not a
        // clone.
        for (int i = 0; i < copias - 1; i++) {
            for (int j = 0; j < jpAuxiliar.getPages().size(); j++) {
                jpOriginal.addPage(jpAuxiliar.getPages().get(j));
            }
        }
    }
}
