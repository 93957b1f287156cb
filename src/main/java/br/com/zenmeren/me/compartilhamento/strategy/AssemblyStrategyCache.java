/*
 * Wraps a cacheable delivery-assembly strategy so that documents with the same criteria reuse an
 * earlier result instead of running the wrapped lookup again. Each call builds a key from the
 * wrapped class and its criteria id. A cache hit is returned directly; otherwise the wrapped
 * strategy runs and its result is stored.
 */
package br.com.zenmeren.me.compartilhamento.strategy;

import br.com.zenmeren.dfeholder.DocumentoFiscal;
import br.com.zenmeren.me.compartilhamento.EntregadorDFe;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

public class AssemblyStrategyCache implements EntregaAssemblyStrategy {

	private final CacheableEntregaAssemblyStrategy strategy;

	private static Cache cacheEntregadores;

	static {
		// A single static cache serves every instance. It holds up to 10000 entries in memory,
		// evicts least-recently-used entries to disk, and drops an entry 1200 s after creation or
		// 600 s after last use.
		cacheEntregadores = new Cache(new CacheConfiguration(AssemblyStrategyCache.class.getSimpleName() + "$chacheEntregadores", 10000)
			.memoryStoreEvictionPolicy(MemoryStoreEvictionPolicy.LRU).overflowToDisk(true).eternal(false)
			.timeToLiveSeconds(1200).timeToIdleSeconds(600).diskPersistent(false));

		CacheManager.getInstance().addCache(cacheEntregadores);
	}

	public AssemblyStrategyCache(CacheableEntregaAssemblyStrategy strategy) {
		this.strategy = strategy;
	}

	public List<EntregadorDFe> montarEntregadores(DocumentoFiscal dfe) {
		// Strategy classes are kept apart only by the hash of their class name, followed by "$"
		// and the criteria id.
		final String id = MessageFormat.format("{0}${1}", strategy.getClass().getName().hashCode(), strategy.getUniqueCriteriaId(dfe));

		Element element = cacheEntregadores.get(id);
		if (element != null) {
			return (List<EntregadorDFe>) element.getObjectValue();
		}

		List<EntregadorDFe> entregadores = strategy.montarEntregadores(dfe);
		// A null result is stored as an empty list, so an empty lookup is also cached until it
		// expires.
		if (entregadores == null) {
			entregadores = new ArrayList<EntregadorDFe>();
		}

		cacheEntregadores.put(new Element(id, entregadores));

		return entregadores;
	}

}
