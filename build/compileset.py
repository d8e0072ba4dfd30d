#!/usr/bin/env python3
"""Finds which source files of src/main/java compile now: javac over everything, drop the files
with errors, again until clean; writes the rest into pom.xml's exclude list.
Run after `mvn generate-sources` (it needs target/classes and the generated R)."""
import os, re, subprocess, sys
os.chdir(os.path.dirname(os.path.abspath(__file__)) + '/..')
cp = open('target/cp.txt').read().strip() if os.path.exists('target/cp.txt') else ''
if not cp:
    subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=target/cp.txt'], check=True)
    cp = open('target/cp.txt').read().strip()
cp = 'target/classes:' + cp
roots = ['src/main/java', 'stubs', 'target/generated-sources/r']
files = [os.path.join(d, f) for r in roots if os.path.isdir(r) for d, _, fs in os.walk(r) for f in fs if f.endswith('.java')]
main = set(f for f in files if f.startswith('src/main/java/'))
excluded = set()
while True:
    srcs = [f for f in files if f not in excluded]
    open('target/srcs.txt', 'w').write('\n'.join(srcs))
    r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-proc:none', '--release', '17', '-encoding', 'UTF-8',
                        '-d', 'target/compileset', '-cp', cp, '@target/srcs.txt'], capture_output=True, text=True)
    bad = set(m for m in re.findall(r'^(\S+\.java):\d+: error', r.stderr, re.M))
    if r.returncode == 0:
        break
    if not bad:
        sys.exit(r.stderr)
    outside = [b for b in bad if b not in main]
    if outside:
        print('errors outside the first commit:', file=sys.stderr)
        sys.exit('\n'.join(l for l in r.stderr.splitlines() if any(l.startswith(o) for o in outside))[:20000])
    excluded |= bad
    print(f'{len(excluded)} excluded so far', file=sys.stderr)
rel = sorted(f[len('src/main/java/'):] for f in excluded)
pom = open('pom.xml').read()
block = ''.join(f'                        <exclude>{f}</exclude>\n' for f in rel)
pom = re.sub(r'(<!-- EXCLUDES BEGIN -->\n).*?(\s*<!-- EXCLUDES END -->)', lambda m: m.group(1) + block.rstrip('\n') + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
print(f'{len(main) - len(excluded)} of {len(main)} first-commit files compile; {len(excluded)} excluded')
