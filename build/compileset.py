#!/usr/bin/env python3
"""Finds which source files of src/main/java compile now: javac over everything, drop the files
with errors, again until clean; writes the rest into pom.xml's exclude list.
Run after `mvn generate-sources` (it needs the unpacked AAR classes and the generated R).

  build/compileset.py                 write the exclude list (new files must all compile)
  build/compileset.py --check [P ...] write nothing; show the errors of the files whose path
                                      contains one of P, and which files stay out
  --build-dir DIR                     the Maven build directory (default target)
"""
import os, re, subprocess, sys, tempfile
os.chdir(os.path.dirname(os.path.abspath(__file__)) + '/..')
args = sys.argv[1:]
build = 'target'
if '--build-dir' in args:
    i = args.index('--build-dir'); build = args[i + 1]; del args[i:i + 2]
check = '--check' in args
prefixes = [a for a in args if a != '--check']
cpfile = f'{build}/cp.txt'
if not os.path.exists(cpfile) or os.path.getmtime(cpfile) < os.path.getmtime('pom.xml'):
    subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', f'-Dmdep.outputFile={cpfile}', f'-DbuildDir={os.path.abspath(build)}'], check=True)
cp = f'{build}/classes:' + open(cpfile).read().strip()
roots = ['src/main/java', 'stubs/java', f'{build}/generated-sources/r']
files = sorted(os.path.join(d, f) for r in roots if os.path.isdir(r) for d, _, fs in os.walk(r) for f in fs if f.endswith('.java'))
first = set(subprocess.run(['git', 'ls-tree', '-r', '--name-only', subprocess.run(['git', 'rev-list', '--max-parents=0', 'HEAD'], capture_output=True, text=True).stdout.split()[-1], 'src/main/java'], capture_output=True, text=True).stdout.split())
out = tempfile.mkdtemp(prefix='compileset-', dir=build)
excluded, shown = set(), False
while True:
    srcs = [f for f in files if f not in excluded]
    open(f'{out}/srcs.txt', 'w').write('\n'.join(srcs))
    r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-proc:none', '--release', '17', '-encoding', 'UTF-8',
                        '-d', f'{out}/classes', '-cp', cp, f'@{out}/srcs.txt'], capture_output=True, text=True)
    blocks = re.split(r'(?m)^(?=\S+\.java:\d+: error)', r.stderr)
    bad = set(m for m in re.findall(r'^(\S+\.java):\d+: error', r.stderr, re.M))
    if check and not shown:
        shown = True
        for b in blocks:
            m = re.match(r'(\S+\.java):\d+: error', b)
            if m and any(p in m.group(1) for p in prefixes):
                print(b.rstrip())
    if r.returncode == 0:
        break
    if not bad:
        sys.exit(r.stderr)
    outside = sorted(b for b in bad if b not in first)
    if outside and not check:
        sys.exit('\n'.join(b.rstrip() for b in blocks if any(b.startswith(o + ':') for o in outside))[:30000])
    excluded |= bad
subprocess.run(['rm', '-rf', f'{build}/devclasses']); os.rename(f'{out}/classes', f'{build}/devclasses'); subprocess.run(['rm', '-rf', out])
main = [f for f in files if f in first]
new_out = sorted(f for f in excluded if f not in first)
if check:
    print(f'== {len(main) - len(excluded & first)} of {len(main)} first-commit files compile; out: {len(excluded & first)}')
    if new_out:
        print('== new files that do not compile:\n' + '\n'.join(new_out))
    for p in prefixes:
        print(f'== still out under {p}: ' + ' '.join(sorted(f for f in excluded if p in f)))
    sys.exit(0)
rel = sorted(f[len('src/main/java/'):] for f in excluded)
pom = open('pom.xml').read()
block = ''.join(f'                        <exclude>{f}</exclude>\n' for f in rel)
pom = re.sub(r'(<!-- EXCLUDES BEGIN -->\n).*?(\s*<!-- EXCLUDES END -->)', lambda m: m.group(1) + block.rstrip('\n') + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
print(f'{len(main) - len(excluded)} of {len(main)} first-commit files compile; {len(excluded)} excluded')
