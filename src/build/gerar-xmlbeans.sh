#!/usr/bin/env bash
# Gera os tipos XMLBeans em target/classes, no passo generate-sources do pom.xml:
#  - os leiautes oficiais (br.inf.portalfiscal.*, org.w3.x2000.x09.xmldsig), dos esquemas em ../shared/schemas/<pacote>/;
#  - os leiautes proprios (br.com.zenmeren.*), dos esquemas em src/main/xsd/<pacote>/; o roteiro `derivar` dessa pasta
#    (ver derivar-xsd.py) copia esquemas oficiais no namespace proprio e acrescenta os elementos proprios;
#  - src/main/xsd/<pacote oficial>/ajustes: o que o codigo usa e os esquemas oficiais nao tem, aplicado a copia do stage;
#  - src/main/xsd/<pacote>/recursos: pastas do classpath (uma por linha) que recebem os esquemas do stage, para a
#    validacao em tempo de execucao.
# Um scomp por pasta; as classes org.w3.x2000.x09.xmldsig ficam so no jar do xmldsig (ver ../shared/schemas/README.md).
# Uso: gerar-xmlbeans.sh <classpath com xmlbeans>
set -euo pipefail
base=$(cd "$(dirname "$0")/../.." && pwd)
# sem target/classes: com o xmldsig ja gerado no classpath, o scomp ligaria os pacotes fiscais a ele em vez de gerar a copia
# propria, e no XMLBeans 5 o tipo ligado nao acha as classes Java (getSignature devolve XmlComplexContentImpl)
CP=$(echo "$1" | tr ':' '\n' | grep -v '/target/classes/*$' | paste -sd:)
S=${SCHEMAS:-$base/../shared/schemas}
PROPRIOS=$base/src/main/xsd
XC=$base/src/main/xsdconfig
W=$base/target/xmlbeans
OUT=$base/target/classes
DSIG=org.w3.x2000.x09.xmldsig
DERIVAR=$base/src/build/derivar-xsd.py
mkdir -p "$W/stage" "$W/jars" "$W/ok" "$OUT" "$base/target/tmp"  # target/tmp: java.io.tmpdir dos testes
[ -d "$S" ] || { echo "esquemas nao encontrados em $S" >&2; exit 1; }

scomp() {
	java -Dlog4j2.StatusLogger.level=OFF -cp "$CP" org.apache.xmlbeans.impl.tool.SchemaCompiler -quiet -mx 2g "$@"
}

# Extrai um jar gerado em target/classes, sem as classes do xmldsig (salvo no proprio jar do xmldsig).
extrair() {
	local pkg=$1 tmp=$W/x/$1
	[ ! "$W/jars/$pkg.jar" -nt "$W/ok/$pkg.x" ] && [ -e "$OUT/META-INF" ] && return 0
	rm -rf "$tmp" && mkdir -p "$tmp"
	(cd "$tmp" && jar xf "$W/jars/$pkg.jar")
	[ "$pkg" = "$DSIG" ] || rm -rf "$tmp/org/w3"
	cp -r "$tmp/." "$OUT/"
	rm -rf "$tmp"
	touch "$W/ok/$pkg.x"
}

# Compila uma pasta de esquemas: $1 pacote, $2 pasta de origem, $3 namespace, $4 padrao dos arquivos principais.
compilar() {
	local pkg=$1 d=$2 ns=$3 first=$4 st=$W/stage/$1 ok=$W/ok/$1 cfg aj=$PROPRIOS/$1
	if [ -e "$ok" ] && [ -z "$(find "$d" "$XC" "$0" "$DERIVAR" $( [ ! -d "$aj" ] || echo "$aj") -newer "$ok" -print -quit)" ]; then
		return 0
	fi
	rm -rf "$st" && mkdir -p "$st"
	cp "$d"/*.xsd "$st/" 2>/dev/null || true
	[ ! -e "$d/derivar" ] || python3 "$DERIVAR" "$d/derivar" "$S" "$st" "$ns"
	[ ! -e "$aj/ajustes" ] || python3 "$DERIVAR" "$aj/ajustes" "$S" "$st"
	[ -e "$st/xmldsig-core-schema_v1.01.xsd" ] || cp "$S/$DSIG/xmldsig-core-schema_v1.01.xsd" "$st/"
	# alguns pacotes foram publicados para sistemas sem distincao de maiusculas: copia com o nome referenciado
	for ref in $(grep -ho 'schemaLocation="[^"]*"' "$st"/*.xsd | sed 's/schemaLocation="//;s/"$//' | sort -u); do
		[ -e "$st/$ref" ] || { m=$(ls "$st" | grep -ix "$ref" | head -1 || true); [ -z "$m" ] || cp "$st/$m" "$st/$ref"; }
	done
	local names files
	names=$(ls "$st" | grep -v '^xmldsig')
	files="$(echo "$names" | grep -E "$first" | sed "s|^|$st/|" || true) $(echo "$names" | grep -vE "$first" | sed "s|^|$st/|" || true)"
	cfg=$XC/$pkg.xsdconfig
	# shellcheck disable=SC2086
	scomp -allowmdef "$ns" -out "$W/jars/$pkg.jar" $files "$cfg" "$XC/$DSIG.xsdconfig"
	if [ -e "$aj/recursos" ]; then
		while read -r r; do
			[ -z "$r" ] || { mkdir -p "$OUT/$r" && cp "$st"/*.xsd "$OUT/$r/"; }
		done < "$aj/recursos"
	fi
	touch "$ok"
}

# xmldsig uma vez, antes dos demais
if [ ! -e "$W/ok/$DSIG" ] || [ -n "$(find "$S/$DSIG" "$XC/$DSIG.xsdconfig" -newer "$W/ok/$DSIG" -print -quit)" ]; then
	scomp -out "$W/jars/$DSIG.jar" "$S/$DSIG/xmldsig-core-schema_v1.01.xsd" "$XC/$DSIG.xsdconfig"
	touch "$W/ok/$DSIG"
fi
extrair "$DSIG"

pacotes=()
falhas=0
paralelo=$(( $(nproc) > 4 ? 4 : $(nproc) ))
lancar() {
	while [ "$(jobs -rp | wc -l)" -ge "$paralelo" ]; do sleep 0.5; done
	rm -f "$W/$1.feito"
	# o .feito, e nao o wait pelo pid, diz que deu certo: o `jobs` acima pode tirar da tabela um job que acabou, e o wait
	# por ele responde "not a child of this shell"
	{ compilar "$@"; touch "$W/$1.feito"; } > "$W/$1.log" 2>&1 &
	pacotes+=("$1")
}
for d in "$S"/br.inf.portalfiscal.*; do
	pkg=$(basename "$d")
	case $pkg in
	*cte*) lancar "$pkg" "$d" http://www.portalfiscal.inf.br/cte '^(cte|cteTiposBasico)_' ;;
	*mdfe*) lancar "$pkg" "$d" http://www.portalfiscal.inf.br/mdfe '^(mdfe|mdfeTiposBasico)_' ;;
	*) lancar "$pkg" "$d" http://www.portalfiscal.inf.br/nfe '^(nfe|leiauteNFe)_' ;;
	esac
done
if [ -d "$PROPRIOS" ]; then
	for d in "$PROPRIOS"/*/; do
		d=${d%/}; pkg=$(basename "$d")
		[ -e "$S/$pkg" ] && continue  # ajustes de um pacote oficial, aplicados acima
		ns=$(sed -n 's/.*<xb:namespace uri="\([^"]*\)".*/\1/p' "$XC/$pkg.xsdconfig" | head -1)
		lancar "$pkg" "$d" "$ns" "$(cat "$d/principais" 2>/dev/null || echo '^$')"
	done
fi
wait
for p in "${pacotes[@]}"; do
	if [ ! -e "$W/$p.feito" ]; then
		echo "falha ao gerar $p:" >&2; cat "$W/$p.log" >&2; falhas=1
	fi
done
[ $falhas = 0 ] || exit 1
# extrai um por vez: os jars repetem alguns arquivos de indice. Um pacote com `somente-recursos` (um leiaute proprio de outra
# versao, no mesmo namespace do br.com.zenmeren.nfe) so da os esquemas de `recursos`: extraido, tomaria o indice global
# dos elementos do namespace (XmlObject.Factory.parse devolveria os tipos dele).
for p in "${pacotes[@]}"; do [ -e "$PROPRIOS/$p/somente-recursos" ] || extrair "$p"; done
