# Rewrites the unpacked AAR resources (folders given) so that Debian's aapt (v1) accepts them.
import os, re, shutil, sys

roots = [os.path.join(d, 'res') for d in sys.argv[1:] if os.path.isdir(os.path.join(d, 'res'))]
files = []
for res in roots:
    for folder in os.listdir(res):
        m = re.search(r'-v(\d+)', folder)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, folder))
            continue
        for name in os.listdir(os.path.join(res, folder)):
            if name.endswith('.xml'):
                files.append((folder, os.path.join(res, folder, name)))

text = {p: open(p, encoding='utf-8').read() for _, p in files}
macros = {}
for p, t in text.items():
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', t):
        macros[name] = value.strip()

def expand(t):
    while '@macro/' in t:
        t = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], t)
    return t

def dedupe_styleable(m):
    seen = set()
    def attr(a):
        name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
        if name in seen:
            return ''
        seen.add(name)
        return a.group(0)
    return re.sub(r'<attr [^>]*?(/>|>.*?</attr>)', attr, m.group(0), flags=re.S)

lstar_declared = False
for folder, p in files:
    t = expand(text[p])
    if folder.startswith('values'):
        t = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', t)
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
        t = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', t)
        t = re.sub(r'<attr format="[^"]*" (name="android:)', r'<attr \1', t)
        t = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', t)
        t = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', dedupe_styleable, t, flags=re.S)
        t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                   r'<item type="dimen" format="fraction" name="\1">\2</item>', t)
        if '<attr name="android:lStar"/>' in t:
            t = t.replace('<attr name="android:lStar"/>', '<attr name="android_lStar"/>')
            if not lstar_declared:
                t = t.replace('</resources>', '<attr name="android_lStar" format="float"/></resources>', 1)
                lstar_declared = True
    else:
        t = t.replace('"@id/', '"@+id/')
    if t != text[p]:
        open(p, 'w', encoding='utf-8').write(t)
