'use strict';
// The page's side of the bridge: CabinetAndroid.call(action, json) returns the call's number, and
// the app answers through cabinetBridge.reply(number, result); cabinetBridge.event tells of changes
// and of taps that open the app at a target.
const $ = id => document.getElementById(id);
const waiting = new Map();
let state = {records: [], conflicts: []};
let release = null;

window.cabinetBridge = {
  reply(id, result) {
    const done = waiting.get(id);
    waiting.delete(id);
    if (done) done(result);
  },
  event(name, payload) {
    if (name === 'changed') refresh();
    if (name === 'open') open(payload);
  }
};

function call(action, argument) {
  return new Promise(resolve => {
    const id = window.CabinetAndroid ? CabinetAndroid.call(action, JSON.stringify(argument || {})) : 0;
    if (!id) resolve({ok: false, error: 'Приложение не ответило на этой странице.'});
    else waiting.set(id, resolve);
  });
}

// Sends an action, shows its error or the given success text, and hands back the result.
async function act(action, argument, done) {
  const result = await call(action, argument);
  $('status').textContent = result.error || (result.cancelled ? 'Отменено.' : done || '');
  $('status').className = result.error ? 'error' : '';
  return result;
}

const profileId = () => (state.user && state.user.id) || '';
const json = (id) => {
  const text = $(id).value.trim();
  return text ? JSON.parse(text) : null;
};
const show = (id, value) => { $(id).textContent = JSON.stringify(value, null, 2); };

async function refresh() {
  const result = await call('state');
  if (!result.ok) {
    $('status').textContent = result.error;
    return;
  }
  state = result;
  const signedIn = !!state.user;
  $('auth').hidden = signedIn && !state.authRequired;
  $('account').hidden = !signedIn;
  $('user').textContent = signedIn ? (state.user.name || state.user.email) : '';
  $('online').textContent = state.online ? 'в сети' : 'без связи';
  $('syncing').textContent = state.syncing ? 'синхронизация…' : '';
  $('pending').textContent = state.pending;
  $('lastSync').textContent = state.lastSync || 'ещё не было';
  $('backupAt').textContent = state.backupAt ? state.backupAt + (state.backupPending ? ' (ждёт обновления)' : '') : 'нет';
  $('lastError').textContent = state.lastError;
  $('notifications').textContent = state.notifications ? 'разрешены' : 'выключены';
  $('delivery').textContent = 'баннер ' + (state.delivery.banner ? 'да' : 'нет') + ', звук '
      + (state.delivery.sound ? 'да' : 'нет') + ', точное время ' + (state.delivery.exact ? 'да' : 'нет');
  $('briefEnabled').checked = state.briefEnabled;
  $('briefTime').value = state.briefTime;
  $('widgetNames').checked = state.widgetNames;
  $('editorResume').hidden = !state.editor;
  records();
  conflicts();
}

const title = record => record.data.name || record.data.title || record.id;

function records() {
  const list = $('recordList');
  list.textContent = '';
  for (const record of state.records) {
    const row = list.insertRow();
    for (const text of [record.kind, title(record), record.localDate || record.data.date || '', record.version.slice(0, 12)])
      row.insertCell().textContent = text;
    row.addEventListener('click', () => edit(record));
  }
  const today = $('briefRows');
  today.textContent = '';
  for (const id of state.briefRows) {
    const record = state.records.find(item => item.id === id);
    const item = document.createElement('li');
    item.textContent = record ? record.kind + ': ' + title(record) + (record.localTime ? ' ' + record.localTime : '') : id;
    today.appendChild(item);
  }
}

function edit(record) {
  $('kind').value = record.kind;
  $('target').value = record.id;
  $('baseVersion').value = record.version;
  const data = Object.assign({}, record.data);
  if (record.appointment) Object.assign(data, {time: record.appointment.time, timezone: record.appointment.timezone,
    appointmentVersion: record.appointmentVersion});
  delete data.hasContent;
  $('data').value = JSON.stringify(data, null, 2);
  $('photoView').hidden = true;
  $('records').scrollIntoView();
}

function form() {
  return {profileId: profileId(), kind: $('kind').value, target: $('target').value.trim(),
    baseVersion: $('baseVersion').value.trim(), data: json('data') || {}};
}

function conflicts() {
  const list = $('conflictList');
  list.textContent = state.conflicts.length ? '' : 'Конфликтов нет.';
  for (const conflict of state.conflicts) {
    const box = document.createElement('div');
    box.className = 'conflict';
    const text = document.createElement('pre');
    text.textContent = conflict.kind + ' ' + conflict.target + ': ' + conflict.error + '\nНа телефоне: '
        + JSON.stringify(conflict.data) + '\nВ кабинете: ' + JSON.stringify(conflict.server && conflict.server.data);
    box.appendChild(text);
    const choices = {};
    for (const field of conflict.fields || []) {
      const label = document.createElement('label');
      label.textContent = field.key + ': ';
      const select = document.createElement('select');
      for (const side of ['local', 'server']) {
        const option = new Option((side === 'local' ? 'телефон — ' : 'кабинет — ') + field[side], side);
        select.add(option);
      }
      select.value = field.side;
      choices[field.key] = select;
      label.appendChild(select);
      box.appendChild(label);
    }
    const button = (label, choice) => {
      const element = document.createElement('button');
      element.type = 'button';
      element.textContent = label;
      element.addEventListener('click', () => {
        const request = {profileId: profileId(), id: conflict.id, choice};
        if (choice === 'merge') {
          request.version = conflict.server.version;
          request.choices = {};
          for (const key in choices) request.choices[key] = choices[key].value;
        }
        act('resolve', request, 'Конфликт разобран.');
      });
      box.appendChild(element);
    };
    button('Оставить из кабинета', 'server');
    if (!conflict.deletePhoto) button('Оставить с телефона', 'local');
    if (conflict.fields) button('Объединить поля', 'merge');
    list.appendChild(box);
  }
}

function open(payload) {
  const target = payload.target || '';
  if (target === '@update') $('updates').scrollIntoView();
  else if (target === '@notifications') $('settings').scrollIntoView();
  else if (target === '@brief' || target === '@widget-plan') $('today').scrollIntoView();
  else if (target === '@widget-add') newRecord();
  else {
    const id = target.replace(/^@widget-record\//, '');
    const record = state.records.find(item => item.id === id || item.id === (state.aliases || {})[id]);
    if (record) edit(record);
    else $('records').scrollIntoView();
  }
}

function newRecord() {
  $('target').value = '';
  $('baseVersion').value = '';
  $('data').value = '{}';
  $('records').scrollIntoView();
}

function setup() {
  for (const kind of ['client', 'task', 'reminder', 'meeting', 'order', 'payment', 'sample', 'draft', 'photo',
    'receipt', 'handout', 'outcome', 'adjustment']) $('kind').add(new Option(kind, kind));
  for (const key of ['class_session', 'product_waitlist', 'calendar', 'booking', 'qr', 'collections',
    'meeting_tools', 'feedback', 'sample_tracking', 'care_plans', 'client_materials', 'segments', 'search',
    'duplicates', 'csv', 'photos', 'loyalty', 'stock', 'barcode', 'reorder', 'pdf', 'advanced_reports',
    'conversions', 'course_practice', 'recovery']) $('toolKey').add(new Option(key, key));
  const on = (id, handler) => $(id).addEventListener('click', handler);
  const change = (id, handler) => $(id).addEventListener('change', handler);

  on('login', () => act('login', {email: $('loginEmail').value, password: $('loginPassword').value}, 'Вы вошли.'));
  on('recover', () => act('recover', {email: $('recoverEmail').value, code: $('recoverCode').value,
    password: $('recoverPassword').value}, 'Пароль изменён. Войдите с новым паролем.'));
  on('logout', () => act('logout', {}, 'Вы вышли.').then(refresh));
  on('sync', () => act('sync', {}, 'Синхронизировано.'));

  on('save', async () => {
    const result = await act('save', form(), 'Сохранено.');
    if (result.ok) $('target').value = result.target;
  });
  on('saveEditor', () => act('saveEditor', {profileId: profileId(), target: $('target').value.trim(),
    editor: {target: $('target').value.trim() || 'new', kind: $('kind').value, baseVersion: $('baseVersion').value,
      data: $('data').value}}, 'Форма отложена.'));
  on('editorResume', () => {
    const editor = state.editor;
    $('kind').value = editor.kind;
    $('target').value = editor.target === 'new' ? '' : editor.target;
    $('baseVersion').value = editor.baseVersion;
    $('data').value = editor.data;
    act('saveEditor', {profileId: profileId(), target: editor.target, editor: null});
  });
  on('newRecord', newRecord);
  on('deleteDraft', () => act('deleteDraft', {profileId: profileId(), target: $('target').value.trim(),
    baseVersion: $('baseVersion').value.trim()}, 'Черновик удалён.'));
  on('photo', () => act('photo', Object.assign(form(), {kind: 'photo'}), 'Фото сохранено.'));
  on('showPhoto', async () => {
    const result = await act('showPhoto', {target: $('target').value.trim(), maximum: true});
    if (result.ok) {
      $('photoView').src = 'data:' + result.mime + ';base64,' + result.content;
      $('photoView').hidden = false;
    }
  });
  on('deletePhoto', () => act('deletePhoto', {profileId: profileId(), target: $('target').value.trim(),
    baseVersion: $('baseVersion').value.trim()}, 'Фото будет удалено.'));

  on('brief', () => act('brief', {profileId: profileId(), enabled: $('briefEnabled').checked,
    time: $('briefTime').value.trim()}, 'Сводка сохранена.'));
  change('widgetNames', () => act('widgetNames', {profileId: profileId(), enabled: $('widgetNames').checked}, 'Сохранено.'));
  on('allowNotifications', async () => {
    const result = await act('notifications', {});
    if (result.ok) refresh();
  });
  on('testNotice', () => act('testNotice', {profileId: profileId()}, 'Уведомление отправлено.'));

  const links = () => json('toolLinks') || {};
  on('openTool', () => act('openTool', {profileId: profileId(), key: $('toolKey').value, links: links()}));
  on('scan', () => act('scan', {profileId: profileId(), links: links()}));
  on('openHandouts', () => act('openHandouts', {profileId: profileId(), id: $('handoutId').value.trim()}));
  on('tool', async () => {
    const input = {method: $('toolMethod').value, path: $('toolPath').value.trim()};
    if ($('toolJson').value.trim()) input.json = json('toolJson');
    if ($('toolVersion').value.trim()) input.recordVersion = $('toolVersion').value.trim();
    show('toolResult', await act('tool', {profileId: profileId(), input}));
  });
  on('toolPhoto', async () => {
    const result = await act('toolPhoto', {profileId: profileId(), name: $('galleryName').value.trim()});
    if (result.ok) {
      $('galleryView').src = 'data:' + result.mime + ';base64,' + result.content;
      $('galleryView').hidden = false;
    }
  });
  const offline = operation => ({profileId: profileId(), kind: $('offlineKind').value, operation,
    meetingId: $('offlineMeeting').value.trim(), clientId: $('offlineClient').value.trim(),
    product: $('offlineProduct').value, shade: $('offlineShade').value, note: $('offlineNote').value,
    choice: $('offlineChoice').value, version: Number($('offlineVersion').value) || 0,
    replaceId: $('offlineId').value.trim(), id: $('offlineId').value.trim()});
  on('offlineList', async () => show('offlineResult', await act('offlineTools', offline('list'))));
  on('offlineSave', () => act('offlineTools', offline('save'), 'Сохранено на телефоне.'));
  on('offlineDiscard', () => act('offlineTools', offline('discard'), 'Удалено из очереди.'));

  // The assistant's diagnostics record its opening from the menu and each of its requests' start and failure.
  const diagnostic = code => call('diagnostic', {profileId: profileId(), code});
  const assistant = async (action, argument) => {
    diagnostic('request.start');
    const result = await act(action, argument);
    if (!result.ok) diagnostic('request.error');
    show('assistantResult', result);
  };
  on('assistantLink', () => diagnostic('screen.open'));
  const journal = method => assistant('automationStorage', {profileId: profileId(), method, key: $('journalKey').value,
    value: $('journalValue').value});
  on('automationState', () => assistant('automationState', {profileId: profileId()}));
  on('journalGet', () => journal('getItem'));
  on('journalSet', () => journal('setItem'));
  on('journalRemove', () => journal('removeItem'));
  on('automationSave', () => assistant('automationSave', Object.assign({profileId: profileId()}, json('automationJson'))));
  on('plans', () => assistant('plans', {profileId: profileId()}));
  on('planSave', () => assistant('planSave', Object.assign({profileId: profileId(), kind: 'plan'}, json('planJson'))));
  on('diagnosticsSend', () => act('diagnosticsSend', {profileId: profileId()}, 'Диагностика отправлена.'));

  $('voiceDate').value = new Date().toISOString().slice(0, 10);
  on('voiceRecord', async () => {
    const result = await act('voice', {profileId: profileId(), meetingId: $('voiceMeeting').value.trim(),
      hint: $('voiceHint').value.trim()});
    if (result.ok) $('voiceNote').value = result.text;
  });
  on('voiceOutcome', () => {
    const meeting = state.records.find(item => item.id === $('voiceMeeting').value.trim());
    const date = $('voiceDate').value;
    act('voiceOutcome', {profileId: profileId(), submissionId: crypto.randomUUID(),
      meetingId: $('voiceMeeting').value.trim(), baseVersion: meeting ? meeting.version : '',
      note: $('voiceNote').value,
      sample: $('voiceSample').value.trim() ? {title: $('voiceSample').value.trim(), date} : null,
      task: $('voiceTask').value.trim() ? {title: $('voiceTask').value.trim(), date, time: $('voiceTime').value.trim()} : null},
    'Результат встречи сохранён.');
  });

  const updates = result => {
    if (!result.ok) return;
    release = result.code ? result : null;
    $('updateInfo').textContent = 'Установлена ' + result.installed + (result.code ? ', доступна ' + result.version
        + (result.preview ? ' (тестовая)' : '') : ', новее нет') + (result.previewError ? '. ' + result.previewError : '');
    $('autoUpdate').checked = result.autoEnabled;
    $('autoUpdate').disabled = !result.autoSupported;
    $('updatePreview').checked = result.previewEnabled;
    $('updatePreview').disabled = !result.previewAvailable;
    $('updateInstall').disabled = !release;
  };
  on('updateCheck', () => act('updateCheck', {force: true}).then(updates));
  change('autoUpdate', () => act('autoUpdate', {enabled: $('autoUpdate').checked}).then(updates));
  change('updatePreview', () => act('updatePreview', {enabled: $('updatePreview').checked}).then(updates));
  on('updateInstall', () => act('updateInstall', {code: release.code, preview: release.preview}, 'Открываем установщик.'));

  refresh();
  call('updateCheck', {force: false}).then(updates);
}

document.addEventListener('DOMContentLoaded', setup);
