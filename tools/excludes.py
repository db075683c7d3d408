#!/usr/bin/env python3
"""Finds which source files compile now and rewrites the compiler's excludes in pom.xml.

Usage: python3 tools/excludes.py   (after `mvn generate-sources`, which makes R and unpacks the AARs)
It compiles every file under src/main/java (A.N.java slices are always left out) with the stubs and the
generated R, drops the files with errors, and repeats until what is left compiles. Files are listed one
a line under a comment per part; the parts' file lists are ../shared/inventory/<part>.md.
"""
import glob
import os
import re
import subprocess
import sys
import tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(ROOT)
STUBS = ["stubs/mpandroidchart", "stubs/photoview", "stubs/pulltorefresh", "stubs/sqlcipher", "stubs/firebase"]


def parts():
    owner = {}
    for md in sorted(glob.glob("../shared/inventory/*.md")):
        part = os.path.basename(md)[:-3]
        text = open(md, encoding="utf-8").read().split("## Files of this part", 1)[-1]
        for m in re.finditer(r"^- (\S+\.java)", text, re.M):
            owner[m.group(1)] = part
    return owner


def classpath():
    cp = os.path.join(tempfile.gettempdir(), "excludes-cp.txt")
    subprocess.run(["mvn", "-q", "dependency:build-classpath", "-Dmdep.outputFile=" + cp], check=True,
                   stdout=subprocess.DEVNULL)
    return open(cp).read().strip() + ":target/classes"


def main():
    srcs = sorted(os.path.relpath(p, "src/main/java") for p in glob.glob("src/main/java/**/*.java", recursive=True))
    extra = [p for d in STUBS + ["target/generated-sources/r"] for p in glob.glob(d + "/**/*.java", recursive=True)]
    cp = classpath()
    out = tempfile.mkdtemp()
    bad = {s for s in srcs if re.search(r"\.\d+\.java$", s)}
    while True:
        files = ["src/main/java/" + s for s in srcs if s not in bad] + extra
        argfile = os.path.join(out, "srcs.txt")
        open(argfile, "w").write("\n".join(files))
        r = subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "-proc:none", "-Xmaxerrs", "100000",
                            "-d", os.path.join(out, "classes"), "-cp", cp, "@" + argfile],
                           capture_output=True, text=True)
        failed = {m for m in re.findall(r"^src/main/java/(\S+?\.java):\d+: error", r.stderr, re.M)}
        other = re.findall(r"^(?!src/main/java/)(\S+\.java):\d+: error.*", r.stderr, re.M)
        if other:
            sys.exit("errors outside src/main/java:\n" + r.stderr[:5000])
        if not failed:
            break
        bad |= failed
        print(f"{len(bad)} excluded, {len(srcs) - len(bad)} compile", file=sys.stderr)
    owner = parts()
    lines = []
    for part in sorted({owner.get(s, "other") for s in bad}):
        lines.append(f"            <!-- {part} -->")
        lines += [f"            <exclude>{s}</exclude>" for s in sorted(bad) if owner.get(s, "other") == part]
    pom = open("pom.xml", encoding="utf-8").read()
    pom = re.sub(r"<excludes>.*?</excludes>", "<excludes>\n" + "\n".join(lines) + "\n          </excludes>", pom,
                 flags=re.S)
    open("pom.xml", "w", encoding="utf-8").write(pom)
    print(f"{len(srcs) - len(bad)} of {len(srcs)} files compile; {len(bad)} excluded")


main()
