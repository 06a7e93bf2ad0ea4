"""Rewrites an unpacked library's res folder so that aapt 10 (API 29) accepts it (never the app's)."""
import os, re, sys

res, fwattrs_file = sys.argv[1], sys.argv[2]
fwattrs = set(open(fwattrs_file).read().split())


def local_attr(m):
    name = m.group(1)
    return m.group(0) if name in fwattrs else m.group(0).replace('android:' + name, 'android_' + name)


macros = {}
for root, _, files in os.walk(res):
    for f in files:
        if f.endswith('.xml'):
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(root, f), encoding='utf-8').read()):
                macros[m.group(1)] = m.group(2)

for root, _, files in os.walk(res):
    for f in files:
        if not f.endswith('.xml'):
            continue
        path = os.path.join(root, f)
        s = open(path, encoding='utf-8').read()
        o = s
        s = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', s)
        for k, v in macros.items():
            s = s.replace('@macro/' + k, v)
        if os.path.basename(root).startswith('values'):
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<id name="([^"]+)">[^<]*</id>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', s)
            s = re.sub(r'(<attr )format="[^"]*" (name="android:[^"]+")', r'\1\2', s)
            s = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r'\1', s)
            # framework attrs unknown to API 29: a local attr of the same name with android_
            s = re.sub(r'<attr name="android:(\w+)"', lambda m: m.group(0) if m.group(1) in fwattrs
                       else '<attr name="android_%s" format="reference|color|dimension|float|integer|boolean|string"' % m.group(1), s)
            s = re.sub(r'<item name="android:(\w+)"', lambda m: m.group(0) if m.group(1) in fwattrs
                       else '<item name="android_%s"' % m.group(1), s)
        else:
            s = s.replace('"@id/', '"@+id/')
            s = re.sub(r'\sandroid:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in fwattrs else '', s)
        if s != o:
            open(path, 'w', encoding='utf-8').write(s)
