#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins each resource named in app.core's id tables
(ResourceIds, ViewIds, DrawableIds, DimenIds, BoolFlags, IntFlags, ConfigFileIds) to the id that the
table gives, for every such resource that src/main/res or an AAR's res/ defines."""
import glob, os, re, sys
root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
res_dirs = [os.path.join(root, 'src/main/res')] + sys.argv[1:]
TABLES = {'ResourceIds': 'string', 'ViewIds': 'id', 'DrawableIds': 'drawable', 'DimenIds': 'dimen',
          'BoolFlags': 'bool', 'IntFlags': 'array', 'ConfigFileIds': 'raw'}
VALUE_TAGS = {'string': 'string', 'dimen': 'dimen', 'bool': 'bool', 'string-array': 'array', 'array': 'array',
              'integer-array': 'array', 'drawable': 'drawable', 'color': 'color', 'item': None}
defined = set()
for d in res_dirs:
    for path in glob.glob(os.path.join(d, '*', '*')):
        folder = os.path.basename(os.path.dirname(path)).split('-')[0]
        name = os.path.basename(path).split('.')[0]
        if folder == 'values':
            if os.path.basename(path) == 'public.xml':
                continue
            text = open(path, encoding='utf-8').read()
            for tag, attrs in re.findall(r'<([a-z-]+)\s([^>]*?)/?>', text):
                m = re.search(r'\bname="([^"]+)"', attrs)
                if not m:
                    continue
                t = re.search(r'\btype="([^"]+)"', attrs)
                kind = t.group(1) if tag == 'item' and t else VALUE_TAGS.get(tag)
                if kind:
                    defined.add((kind, m.group(1)))
        else:
            defined.add((folder, name))
            if d == res_dirs[0] and (folder in ('layout', 'menu') or folder.startswith('xml')):
                for n in re.findall(r'@\+id/([A-Za-z0-9_]+)', open(path, encoding='utf-8', errors='replace').read()):
                    defined.add(('id', n))
lines = []
for table, kind in TABLES.items():
    src = open(os.path.join(root, 'src/main/java/app/core', table + '.java')).read()
    for name, num in re.findall(r'\b(\w+)\s*=\s*(\d{8,})\s*;', src):
        if (kind, name) in defined:
            lines.append('    <public type="%s" name="%s" id="0x%08x" />' % (kind, name, int(num)))
            if kind == 'id':
                # aapt reads a layout's @+id only after public.xml: declare the id here as well
                lines.append('    <item type="id" name="%s" />' % name)
out = '<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by build/public_ids.py: the ids of app.core\'s id tables. -->\n<resources>\n' + '\n'.join(sorted(lines)) + '\n</resources>\n'
path = os.path.join(root, 'src/main/res/values/public.xml')
if not os.path.exists(path) or open(path).read() != out:
    open(path, 'w').write(out)
