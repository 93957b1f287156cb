package br.com.zenmeren.model.xml.wrapper.nfse.txtabrasf.v500;

import br.com.zenmeren.model.xml.wrapper.support.XmlWrapperException;
import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.LeitorTextoDelimitado.Grupo;

import java.util.ArrayList;
import java.util.List;

/**
 * Leitor do evento (cancelamento) de NFS-e em TXT (padrao ABRASF 5.00): linhas "GRUPO|campo|...".
 */
public class EventoNFSeTxtAbrasfParser {

	private final List<Grupo> grupos = new ArrayList<Grupo>();

	public EventoNFSeTxtAbrasfParser(String conteudo) {
		LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(conteudo, "|");
		// Groups are read from index 1 up to the first null, so a gap ends the list. Each group is
		// fetched twice: once for the test and once to add it.
		for (int i = 1; leitor.getProximoGrupoSemIncrementar(i) != null; i++) {
			grupos.add(leitor.getProximoGrupoSemIncrementar(i));
		}
	}

	/**
	 * O documento do emitente: o primeiro CPF ou CNPJ valido do evento.
	 *
	 * @throws XmlWrapperException quando o evento nao traz nenhum
	 */
	public String getDocumentoEmitenteString() {
		// Groups are searched in file order, so a valid CPF or CNPJ in an earlier group is
		// returned before one in a later group.
		for (Grupo grupo : grupos) {
			String documento = LoteNFSeTxtAbrasfParser.primeiroCpfCnpj(grupo);
			if (documento != null) {
				return documento;
			}
		}
		throw new XmlWrapperException("Evento de NFS-e TXT sem o documento do emitente");
	}
}
