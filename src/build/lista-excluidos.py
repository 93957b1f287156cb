#!/usr/bin/env python3
"""Recalcula a lista de arquivos do primeiro commit que ainda nao compilam (os <exclude> do pom.xml).

Compila com javac todos os .java de src/main/java e de stubs/ (menos os que ficam fora de vez,
marcados no pom com o comentario "fora:"), tira os que dao erro e repete ate nao haver erro. Grava a lista no pom.
Uso, da raiz do projeto, depois de um `mvn generate-sources`: python3 src/build/lista-excluidos.py [--so-mostrar]
(--so-mostrar: so diz o que entraria e o que nao compila, sem gravar o pom)
"""
import os
import re
import subprocess
import sys
import tempfile

RAIZES = ['src/main/java', 'stubs']
INICIO, FIM = '<!--EXCLUDES-->', '<!--/EXCLUDES-->'


def fontes():
    for raiz in RAIZES:
        for pasta, _, nomes in os.walk(raiz):
            for nome in nomes:
                if nome.endswith('.java'):
                    yield raiz, os.path.relpath(os.path.join(pasta, nome), raiz)


def classpath():
    saida = os.path.join(tempfile.gettempdir(), 'cp-motor.txt')
    if not os.path.exists(saida) or os.path.getmtime(saida) < os.path.getmtime('pom.xml'):
        subprocess.run(['mvn', '-B', '-q', 'dependency:build-classpath', '-Dmdep.outputFile=' + saida,
                        '-Dmdep.includeScope=compile'], check=True, stdout=subprocess.DEVNULL)
    # os jars do XMLBeans, nao target/classes, onde podem restar classes de arquivos que sairam da lista
    jars = sorted(os.path.join('target/xmlbeans/jars', j) for j in os.listdir('target/xmlbeans/jars'))
    return ':'.join(jars) + ':' + open(saida).read().strip()


def main():
    pom = open('pom.xml', encoding='utf-8').read()
    bloco = pom[pom.index(INICIO):pom.index(FIM)]
    fixos = set(re.findall(r'<exclude>([^<]+)</exclude>\s*<!-- fora:', bloco))
    cp = classpath()
    todos = {(r, f) for r, f in fontes() if f not in fixos}
    ruins = set()
    saida = tempfile.mkdtemp()
    while True:
        arquivos = sorted(os.path.join(r, f) for r, f in todos if (r, f) not in ruins)
        lista = os.path.join(saida, 'arquivos.txt')
        open(lista, 'w').write('\n'.join(arquivos))
        proc = subprocess.run(['javac', '-d', os.path.join(saida, 'out'), '-proc:none', '-encoding', 'UTF-8', '-nowarn',
                               '-Xmaxerrs', '100000', '-XDshould-stop.ifError=FLOW',
                               '-implicit:none', '-sourcepath', os.path.join(saida, 'vazio'), '-cp', cp, '@' + lista],
                              capture_output=True, text=True)
        com_erro = set()
        for linha in proc.stdout.splitlines() + proc.stderr.splitlines():
            m = re.match(r'^(\S+\.java):\d+: error:', linha)
            if m:
                com_erro.add(m.group(1))
        novos = {(r, f) for r, f in todos if os.path.join(r, f) in com_erro}
        print(f'{len(arquivos)} arquivos, {len(novos)} com erro', file=sys.stderr)
        if not novos:
            if proc.returncode != 0:
                print(proc.stderr[-3000:], file=sys.stderr)
                sys.exit(1)
            break
        ruins |= novos
    if '--so-mostrar' in sys.argv:
        antes = set(re.findall(r'<exclude>([^<]+)</exclude>', bloco))
        entram = sorted(f for r, f in todos if (r, f) not in ruins and f in antes)
        print('sairiam da lista:\n  ' + '\n  '.join(entram), file=sys.stderr)
        print('ainda com erro:\n  ' + '\n  '.join(sorted(os.path.join(r, f) for r, f in ruins)), file=sys.stderr)
    primeiro = subprocess.run(['git', 'rev-list', '--max-parents=0', 'HEAD'], capture_output=True, text=True).stdout.split()[-1]
    do_primeiro = {n.split('/src/main/java/', 1)[-1] for n in subprocess.run(
        ['git', 'ls-tree', '-r', '--name-only', primeiro], capture_output=True, text=True).stdout.split('\n')}
    proprios = sorted(os.path.join(r, f) for r, f in ruins if r == 'stubs' or f not in do_primeiro)
    if proprios:
        print('arquivos novos que nao compilam:\n  ' + '\n  '.join(proprios), file=sys.stderr)
    linhas = [f'\t\t\t\t\t\t<exclude>{f}</exclude>' for _, f in sorted(ruins) if f not in fixos]
    linhas += [l.strip('\n') for l in re.findall(r'[^\n]*<exclude>[^<]+</exclude>\s*<!-- fora:[^\n]*', bloco)]
    if '--so-mostrar' in sys.argv:
        return
    novo = INICIO + '\n' + '\n'.join(sorted(set(linhas), key=lambda l: l.strip())) + '\n\t\t\t\t\t\t'
    open('pom.xml', 'w', encoding='utf-8').write(pom.replace(bloco, novo))
    print(f'{len(linhas)} exclusoes gravadas no pom.xml', file=sys.stderr)


if __name__ == '__main__':
    main()
