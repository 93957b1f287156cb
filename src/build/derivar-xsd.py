#!/usr/bin/env python3
"""Monta na pasta de preparo (stage) os esquemas de um pacote a partir de um roteiro (arquivo `derivar` ou `ajustes`).

Chamado por gerar-xmlbeans.sh. Uso: derivar-xsd.py <roteiro> <pasta dos esquemas oficiais> <stage> [namespace proprio]
Linhas do roteiro (# comenta):
  copiar <pacote oficial>/<arquivo> [nome no stage]   copia um esquema oficial; com namespace proprio, troca o
                                                      namespace do portal fiscal (nfe/cte/mdfe) pelo proprio
  antes|depois|trocar <arquivo>                       edita o arquivo do stage; seguem linhas `ancora: <regex>`,
                                                      procuradas em ordem (a busca continua de onde a anterior parou),
                                                      e para `trocar` uma linha `ate: <regex>` (fim do trecho, inclusive);
                                                      depois, o texto inserido ou posto no lugar, ate uma linha so com `.`
  substituir <arquivo>                                troca, no arquivo inteiro, cada `de: <regex>` pelo `para: <texto>`
  linha <arquivo>                                     como substituir, so na linha achada pelas `ancora:` que vem antes
  aplicar <roteiro> [nome=valor ...]                 executa outro roteiro (caminho relativo a este) no mesmo stage,
                                                      com cada `{nome}` dele trocado pelo valor
"""
import os
import re
import sys


def ler(caminho):
    with open(caminho, 'rb') as f:
        return f.read().decode('utf-8-sig')


def gravar(caminho, texto):
    with open(caminho, 'w', encoding='utf-8') as f:
        f.write(texto)


def localizar(linhas, ancoras, roteiro, n):
    i = 0
    for a in ancoras:
        r = re.compile(a)
        while i < len(linhas) and not r.search(linhas[i]):
            i += 1
        if i == len(linhas):
            sys.exit('%s:%d: ancora nao encontrada: %s' % (roteiro, n, a))
        i += 1
    return i - 1


def trocas(linhas, n, texto, roteiro):
    while n < len(linhas) and linhas[n].strip().startswith('de:'):
        de = linhas[n].strip()[3:].strip()
        para = linhas[n + 1].strip()[5:].strip()
        texto, qtd = re.subn(de, para, texto)
        if qtd == 0:
            sys.exit('%s:%d: nada trocado: %s' % (roteiro, n + 1, de))
        n += 2
    return n, texto


def main():
    executar(*sys.argv[1:5])


def executar(roteiro, oficiais, stage, ns=None, valores=()):
    linhas = ler(roteiro).splitlines()
    for valor in valores:
        nome, texto = valor.split('=', 1)
        linhas = [l.replace('{' + nome + '}', texto) for l in linhas]
    n = 0
    while n < len(linhas):
        linha = linhas[n].strip()
        n += 1
        if not linha or linha.startswith('#'):
            continue
        partes = linha.split()
        op, arq = partes[0], partes[1]
        if op == 'aplicar':
            executar(os.path.join(os.path.dirname(roteiro), arq), oficiais, stage, valores=partes[2:])
            continue
        if op == 'copiar':
            destino = os.path.join(stage, partes[2] if len(partes) > 2 else os.path.basename(arq))
            texto = ler(os.path.join(oficiais, arq))
            if ns:
                texto = re.sub(r'http://www\.portalfiscal\.inf\.br/(nfe|cte|mdfe)\b', ns, texto)
            gravar(destino, texto)
            continue
        alvo = os.path.join(stage, arq)
        conteudo = ler(alvo).splitlines()
        inicio = n
        if op == 'substituir':
            n, texto = trocas(linhas, n, '\n'.join(conteudo), roteiro)
            gravar(alvo, texto + '\n')
            continue
        ancoras, ate = [], None
        while n < len(linhas) and re.match(r'\s*(ancora|ate):', linhas[n]):
            chave, valor = linhas[n].strip().split(':', 1)
            if chave == 'ancora':
                ancoras.append(valor.strip())
            else:
                ate = valor.strip()
            n += 1
        i = localizar(conteudo, ancoras, roteiro, inicio)
        if op == 'linha':
            n, conteudo[i] = trocas(linhas, n, conteudo[i], roteiro)
            gravar(alvo, '\n'.join(conteudo) + '\n')
            continue
        bloco = []
        while linhas[n].strip() != '.':
            bloco.append(linhas[n])
            n += 1
        n += 1
        if op == 'antes':
            conteudo[i:i] = bloco
        elif op == 'depois':
            conteudo[i + 1:i + 1] = bloco
        elif op == 'trocar':
            fim = localizar(conteudo[i:], [ate], roteiro, inicio) + i
            conteudo[i:fim + 1] = bloco
        else:
            sys.exit('%s:%d: operacao desconhecida: %s' % (roteiro, inicio, op))
        gravar(alvo, '\n'.join(conteudo) + '\n')


if __name__ == '__main__':
    main()
