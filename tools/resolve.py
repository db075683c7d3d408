#!/usr/bin/env python3
"""Closes the Android roots over their POMs, highest version wins (as Gradle does), and prints
the flat dependency list for pom.xml.  Usage: python3 tools/resolve.py tools/android-roots.txt"""
import os
import re
import subprocess
import sys
import tempfile
import xml.etree.ElementTree as ET

M2 = os.path.expanduser("~/.m2/repository")
NS = "{http://maven.apache.org/POM/4.0.0}"


def pom_path(g, a, v):
    return os.path.join(M2, *g.split("."), a, v, f"{a}-{v}.pom")


def fetch(gavs):
    gavs = [x for x in gavs if not os.path.exists(pom_path(*x))]
    if not gavs:
        return
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type>"
        "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        for g, a, v in gavs)
    pom = ("<project xmlns='http://maven.apache.org/POM/4.0.0'><modelVersion>4.0.0</modelVersion>"
           "<groupId>tmp</groupId><artifactId>tmp</artifactId><version>1</version>"
           f"<dependencies>{deps}</dependencies></project>")
    with tempfile.TemporaryDirectory() as d:
        with open(os.path.join(d, "pom.xml"), "w") as f:
            f.write(pom)
        subprocess.run(["mvn", "-q", "-U", "dependency:resolve"], cwd=d, stdout=subprocess.DEVNULL)
    missing = [x for x in gavs if not os.path.exists(pom_path(*x))]
    if len(gavs) > 1 and missing:
        from concurrent.futures import ThreadPoolExecutor
        with ThreadPoolExecutor(8) as ex:
            list(ex.map(lambda x: fetch([x]), missing))


def higher(g, a, v):
    """The next version above v that the registry serves (it lacks some versions)."""
    fetch([(g, a, "[" + v + ",)")])
    meta = os.path.join(M2, *g.split("."), a, "maven-metadata-central.xml")
    if not os.path.exists(meta):
        return None
    vs = [x.text for x in ET.parse(meta).getroot().iter("version")]
    vs = sorted((x for x in vs if key(x) > key(v) and not re.search(r"alpha|beta|rc", x)), key=key)
    return vs[0] if vs else None


def text(e, tag):
    x = e.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None


def read_pom(g, a, v):
    root = ET.parse(pom_path(g, a, v)).getroot()
    props = {"project.version": v, "version": v, "project.groupId": g}
    p = root.find(NS + "properties")
    if p is not None:
        for c in p:
            props[c.tag.replace(NS, "")] = (c.text or "").strip()

    def sub(s):
        return re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s) if s else s
    packaging = text(root, "packaging") or "jar"
    out = []
    deps = root.find(NS + "dependencies")
    for d in (deps if deps is not None else []):
        scope = text(d, "scope") or "compile"
        if scope not in ("compile", "runtime", "api") or text(d, "optional") == "true":
            continue
        ver = sub(text(d, "version"))
        if not ver:
            continue
        ver = ver.strip("[]()").split(",")[0]
        out.append((sub(text(d, "groupId")), text(d, "artifactId"), ver))
    return packaging, out


def key(v):
    return [int(x) if x.isdigit() else -1 for x in re.split(r"[.\-]", v)] + [0]


def main():
    roots = [tuple(l.strip().split(":")) for l in open(sys.argv[1]) if l.strip() and not l.startswith("#")]
    chosen, packaging, todo = {}, {}, list(roots)
    while todo:
        fetch(todo)
        nxt = []
        for g, a, v in todo:
            old = chosen.get((g, a))
            if old and key(old) >= key(v):
                continue
            chosen[(g, a)] = v
            if not os.path.exists(pom_path(g, a, v)):
                h = higher(g, a, v)
                print(f"<!-- missing {g}:{a}:{v}, next {h} -->", file=sys.stderr)
                if h:
                    nxt.append((g, a, h))
                continue
            packaging[(g, a)], deps = read_pom(g, a, v)
            nxt.extend(deps)
        todo = [d for d in nxt if (d[0], d[1]) not in chosen or key(chosen[(d[0], d[1])]) < key(d[2])]
    for (g, a), v in sorted(chosen.items()):
        if packaging.get((g, a)) == "pom":
            continue
        t = "<type>aar</type>" if packaging.get((g, a)) == "aar" else ""
        print(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}"
              "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")


main()
